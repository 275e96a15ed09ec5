package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.lifecycle.describeTransition
import com.intellij.platform.split.connection.session.ConnectionState
import com.intellij.platform.split.connection.session.ObservableProperty
import java.util.concurrent.BlockingDeque

internal val logger: Logger = Logger.getInstance(QuicStreamTransport::class.java)

/** A QUIC stream: what is put on [toSendQueue] is sent, what arrives lands on [receivedQueue]. */
abstract class QuicStreamTransport {
  abstract val name: String
  abstract val connected: ObservableProperty
  abstract val receivedQueue: BlockingDeque<ByteArray>
  abstract val toSendQueue: BlockingDeque<ByteArray>

  /** Anything put here wakes the transport's thread. */
  abstract val wakeupQueue: BlockingDeque<Boolean>
}

class QuicTimeoutException(message: String) : Exception(message)

fun describeStateChange(previous: ConnectionState?, current: ConnectionState): String =
  "QUIC " + describeTransition(previous, current)
