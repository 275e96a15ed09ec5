/*
 * Holds the connect and handshake timeouts as process-wide mutable settings, which start at 30 and
 * 10 seconds.
 */
package com.intellij.platform.split.connection.core.settings.timeouts

import com.intellij.platform.split.connection.core.settings.Setting
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Timeouts of opening a session. */
object ConnectionTimeouts {
  private val connect = Setting<Duration>(30.seconds)
  private val handshake = Setting<Duration>(10.seconds)

  /**
   * Returns the Setting itself, so callers read or change the one shared value.
   */
  fun connectTimeout(): Setting<Duration> = connect
  fun handshakeTimeout(): Setting<Duration> = handshake
}
