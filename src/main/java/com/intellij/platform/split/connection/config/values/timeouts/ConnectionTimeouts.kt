package com.intellij.platform.split.connection.config.values.timeouts

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** How long a closing connection waits for its loop to end. */
class ConnectionTimeouts private constructor(private val timeout: Duration) {
  fun value(): Duration = timeout

  companion object {
    private val instance = ConnectionTimeouts(5.seconds)
    fun get(): ConnectionTimeouts = instance
  }
}
