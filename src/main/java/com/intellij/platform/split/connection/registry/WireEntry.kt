package com.intellij.platform.split.connection.registry

import com.intellij.platform.split.connection.creators.ClientSession
import com.jetbrains.rd.util.lifetime.Lifetime

/** The connection a session runs on; it ends with [lifetime]. */
class WireConnection(val lifetime: Lifetime)

class WireInfo(val session: ClientSession, val connection: WireConnection)

/** A registered client: its session and when it was last heard from (epoch milliseconds). */
class WireEntry(val info: WireInfo) {
  @Volatile
  var lastUpdate: Long? = null

  override fun toString(): String = "WireEntry(${info.session.displayName}, lastUpdate=$lastUpdate)"
}

internal val LOG = com.intellij.openapi.diagnostic.Logger.getInstance(ClientWireRegistry::class.java)
