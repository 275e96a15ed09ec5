package com.intellij.platform.split.connection.settings.wire.limits

import com.intellij.platform.split.connection.core.settings.Setting
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Limits of the client registry's entries. */
object ConnectionTimeouts {
  /** How often the registry checks its entries. */
  val checkInterval = Setting<Duration>(10.seconds)

  /** The most bytes an entry's session may hold. */
  val maxEntrySize = Setting<Long>(64L * 1024 * 1024)
}
