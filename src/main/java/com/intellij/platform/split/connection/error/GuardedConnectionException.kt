/*
 * An exception with a message that may be null and an optional cause, which defaults to null when
 * omitted.
 */
package com.intellij.platform.split.connection.error

class GuardedConnectionException(
  message: String?,
  cause: Throwable? = null,
) : Exception(message, cause)
