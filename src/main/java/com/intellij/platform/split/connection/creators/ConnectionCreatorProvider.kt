package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.jetbrains.rd.util.lifetime.Lifetime

/** Provides transport creators and opens new sessions. */
interface ConnectionCreatorProvider {
  fun getCreators(): List<TransportCreator>

  fun addCreator(creator: TransportCreator)
  fun addCreators(creators: List<TransportCreator>)

  fun getCreatorsFor(transportType: TransportType): List<TransportCreator>

  /** Opens a new client session bound to the given lifetime. */
  suspend fun connect(lifetime: Lifetime): ClientSession?
}
