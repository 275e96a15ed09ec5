package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType

/** Opens one kind of transport to the host. */
interface TransportCreator {
  val name: String
  val type: TransportType

  /** The session over a new transport, or null when none could be opened. */
  suspend fun createTransport(): ClientSession?
}
