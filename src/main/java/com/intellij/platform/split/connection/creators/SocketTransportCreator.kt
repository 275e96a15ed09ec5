/*
 * Opens a client session over a plain TCP socket. The blocking connect runs on the IO dispatcher,
 * and the channel is wrapped in a ChannelConnection bound to the creator's lifetime. The
 * connection is started and then handed to a new ClientSession with protocol version 1.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.internal.protocol.messages.FrameConfig
import com.intellij.platform.split.connection.io.ChannelConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Opens a socket to [address] and runs a [ClientSession] of [clientId] over it; the socket closes with [lifetime]. */
class SocketTransportCreator(
  override val name: String,
  private val lifetime: Lifetime,
  private val address: InetSocketAddress,
  private val clientId: ClientId,
) : TransportCreator {
  override val type: TransportType get() = TransportType.SOCKET

  override suspend fun createTransport(): ClientSession {
    // runInterruptible lets cancelling the caller interrupt a blocking connect. A failed connect
    // throws and does not return null.
    val channel = runInterruptible(Dispatchers.IO) { SocketChannel.open(address) }
    // Registered as soon as the channel exists, so the socket is closed when the lifetime ends
    // even if building the connection fails.
    lifetime.onTermination { channel.close() }
    val connection = ChannelConnection(lifetime, name, channel)
    // The connection is started before the session is built, so the session's handshake can write
    // and receive frames straight away.
    connection.start()
    return ClientSession(name, clientId, connection, FrameConfig(PROTOCOL_VERSION))
  }

  private companion object {
    const val PROTOCOL_VERSION = 1
  }
}
