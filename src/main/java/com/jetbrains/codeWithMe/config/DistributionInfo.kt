/*
 * Holds one distribution's description as a kotlinx-serializable value: product code, version,
 * build number, modules, optional extensions, JRE version and vendor.
 */
package com.jetbrains.codeWithMe.config

import kotlin.DeprecationLevel
import kotlinx.serialization.Serializable

/**
 * ERROR-level deprecation makes any Kotlin reference to clientId or jreId fail to compile, though
 * both stay serialized; extensions, jreVersion and vendor default to null, so decoding tolerates
 * their absence.
 */
@Serializable
data class DistributionInfo(
  @Suppress("MemberVisibilityCanBePrivate")
  val productCode: String,
  @Suppress("MemberVisibilityCanBePrivate")
  val version: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client",
              level = DeprecationLevel.ERROR)
  @Suppress("MemberVisibilityCanBePrivate")
  val clientId: String,
  @Suppress("MemberVisibilityCanBePrivate")
  val buildNumber: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre",
              level = DeprecationLevel.ERROR)
  @Suppress("MemberVisibilityCanBePrivate")
  val jreId: String?,
  @Suppress("MemberVisibilityCanBePrivate")
  val modules: Set<Module>,
  @Suppress("MemberVisibilityCanBePrivate")
  val extensions: List<Extension>? = null,
  val jreVersion: String? = null,
  val vendor: String? = null
)
