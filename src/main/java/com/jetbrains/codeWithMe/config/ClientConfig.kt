package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class ClientConfig(
  val name: String,
  val version: String,
  val clientArtifact: MaterialVant? = null,
  val jreArtifact: MaterialVant? = null,
  val clientUrl: String,
  @Deprecated(message = "Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val jreUrl: String,
  val clientBuildId: String?,
  @Deprecated(message = "Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreBuildId: String?,
  val jreInfo: Anchoring? = null,
  val extraArtifacts: List<MaterialVant>,
  val extraArtifact: MaterialVant? = null,
  val vendor: TransportConfig? = null,
  val tags: Set<EphemeralMaterial>,
  val description: String? = null,
  val buildNumber: String? = null,
  val extraFile: MaterialVant? = null
)
