package com.intellij.platform.split.connection.lifecycle

import com.intellij.platform.split.connection.session.ClosedState

private class ConnectionCloser(private val connection: SocketConnection) {
  // Runs the connection loop and marks the connection closed however the loop ends
  suspend fun closeConnection() {
    try {
      connection.runLoop()
    }
    catch (e: Throwable) {
      connection.connected.update(ClosedState)
      throw e
    }
    connection.connected.update(ClosedState)
  }
}
