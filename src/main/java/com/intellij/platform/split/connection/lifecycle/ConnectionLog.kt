/*
 * Holds one private companion-level logger obtained for the ChannelEndpoint class.
 */
package com.intellij.platform.split.connection.lifecycle

import com.intellij.openapi.diagnostic.Logger

class ConnectionLog {
  companion object {
    private val logger: Logger = Logger.getInstance(ChannelEndpoint::class.java)
  }
}
