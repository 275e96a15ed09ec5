/*
 * Holds one client build's serializable description: name, version, download URL and build ID,
 * optional client, JRE and extra artifacts, vendor, tags and notes.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Properties without defaults, including nullable build IDs, must appear in the input under
 * default Json settings; Kotlin code that references jreUrl or jreBuildId fails to compile.
 */
@Serializable
data class ClientConfig(
  val name: String,
  val version: String,
  val clientArtifact: Artifact? = null,
  val jreArtifact: Artifact? = null,
  val clientUrl: String,
  @Deprecated(message = "Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val jreUrl: String,
  val clientBuildId: String?,
  @Deprecated(message = "Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreBuildId: String?,
  val jreInfo: JreInfo? = null,
  val extraArtifacts: List<Artifact>,
  val extraArtifact: Artifact? = null,
  val vendor: Vendor? = null,
  val tags: Set<Tag>,
  val description: String? = null,
  val buildNumber: String? = null,
  val extraFile: Artifact? = null
)
