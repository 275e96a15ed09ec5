// Stand-in for the host model's connection state kinds.
package com.jetbrains.rd.platform.codeWithMe.comms.state

sealed class ConnectionStateKind {
  object NotConnected : ConnectionStateKind() { override fun toString() = "NotConnected" }
  object Connecting : ConnectionStateKind() { override fun toString() = "Connecting" }
  object Connected : ConnectionStateKind() { override fun toString() = "Connected" }
  object Closed : ConnectionStateKind() { override fun toString() = "Closed" }
  object Terminated : ConnectionStateKind() { override fun toString() = "Terminated" }
  data class Faulted(val tag: String) : ConnectionStateKind()
  data class Declined(val tag: String) : ConnectionStateKind()
}
