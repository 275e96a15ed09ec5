/*
 * Holds one connection as a serializable value: name, host and join URIs, roles and participants
 * are required, while the other fields are optional.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * java.net.URI has no built-in serializer, so both URIs use UriSerializer; the fields defaulting
 * to null may be left out of the input.
 */
@Serializable
data class ConnectionInfo(
    val name: String,
    val description: String? = null,
    @Serializable(with = UriSerializer::class)
    val hostUri: URI,
    @Serializable(with = UriSerializer::class)
    val joinUri: URI,
    val mode: ConnectionMode? = null,
    val roles: Set<Module>,
    val token: String? = null,
    val participants: List<Extension>,
    val maxUsers: Int? = null,
    val options: ConnectionOptions? = null
) {
    /**
     * The empty companion lets extension functions be called on ConnectionInfo itself.
     */
    @Suppress("unused")
    companion object
}
