/*
 * Models a connection's states as a closed set: three singleton states and two that carry detail,
 * so a when over ConnectionState can be exhaustive.
 */
package com.intellij.platform.split.connection.session

/** State of a connection, held by [ObservableProperty]. */
sealed class ConnectionState

object ConnectingState : ConnectionState() {
  override fun toString(): String = "Connecting"
}

object ConnectedState : ConnectionState() {
  override fun toString(): String = "Connected"
}

object ClosedState : ConnectionState() {
  override fun toString(): String = "Closed"
}

data class FailedConnectionState(val exception: Throwable) : ConnectionState() {
  /**
   * Falls back to the exception's class name when the exception has no message; an IOException
   * without a message gives "IOException".
   */
  val tag: String get() = exception.message ?: exception.javaClass.simpleName
}

data class DeclinedWireState(val tag: String) : ConnectionState()
