/*
 * Holds one named connection's optional settings as a kotlinx-serializable value.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Only name is required; fields missing from the input decode as null.
 */
@Serializable
data class ConnectionSettings(
    val name: String,
    val description: String? = null,
    val url: String? = null,
    val path: String? = null,
    val query: String? = null,
    val token: String? = null
)
