package com.intellij.platform.split.connection.creators

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.impl.io.frame.ConnectionFrame
import com.intellij.platform.split.connection.internal.protocol.messages.FrameConfig
import com.intellij.platform.split.connection.internal.protocol.messages.HandshakeVerification
import com.intellij.platform.split.connection.internal.protocol.messages.ProtocolFrame
import com.intellij.platform.split.connection.io.Transport2
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal val logger: Logger = Logger.getInstance(TransportCreatorRegistry::class.java)

/** The slot that the chosen session's protocol frame is attached to. */
class ConnectionFrameSlot {
  private val attached = AtomicReference<ProtocolFrame?>()
  val frame: ProtocolFrame? get() = attached.get()

  fun attach(frame: ProtocolFrame) {
    check(attached.compareAndSet(null, frame)) { "a frame is already attached" }
  }
}

/**
 * A client's session over a started [transport]. The handshake sends the client id and reads the
 * peer's answer: one byte, 1 when the peer verified the client, 0 when it refused.
 */
class ClientSession(
  val name: String,
  val clientId: ClientId,
  private val transport: Transport2,
  val frameConfig: FrameConfig,
) {
  val connectionFrame = ConnectionFrameSlot()
  val displayName: String get() = "$name (${clientId.value})"

  private val bytes = AtomicLong()
  @Volatile
  private var verified = false

  /** Bytes of the frames this session has sent and received. */
  val totalBytes: Long get() = bytes.get()

  suspend fun handshake(): Any {
    val request = ConnectionFrame(clientId.value.toByteArray())
    transport.writeFrame(request)
    bytes.addAndGet(request.buffer.capacity().toLong())
    val answer = transport.receiveFrame()
    bytes.addAndGet(answer.buffer.capacity().toLong())
    val body = answer.body
    if (body.size != 1) return body
    return HandshakeVerification(body[0] == 1.toByte()).also { verified = it.verified }
  }

  /** This session once its handshake was verified, else null. */
  fun sessionHandshakeOrNull(): ClientSession? = if (verified) this else null

  fun close() = transport.close()

  override fun toString(): String = displayName
}
