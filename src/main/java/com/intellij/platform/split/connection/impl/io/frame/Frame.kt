package com.intellij.platform.split.connection.impl.io.frame

import java.nio.ByteBuffer

/** A frame as it is written to a channel: a kind byte, then the body. */
abstract class Frame(kind: Byte, body: ByteArray) {
  val buffer: ByteBuffer = ByteBuffer.allocate(body.size + 1).put(kind).put(body).also { it.rewind() }

  /** The body, without the kind byte. */
  val body: ByteArray get() = buffer.array().copyOfRange(1, buffer.capacity())
}

/** A frame of data for the connection. */
class ConnectionFrame(body: ByteArray) : Frame(CONNECTION, body) {
  override fun toString(): String = "ConnectionFrame(${body.size} bytes)"
}

/** A frame that reports an error of the peer; [message] is its body. */
class ErrorFrame(val message: String) : Frame(ERROR, message.toByteArray()) {
  override fun toString(): String = "ErrorFrame($message)"
}

private const val CONNECTION: Byte = 0
private const val ERROR: Byte = 1

object FrameFactory {
  /** The frame whose bytes the buffer holds. */
  fun create(buffer: ByteBuffer): Frame {
    require(buffer.hasRemaining()) { "empty frame" }
    val kind = buffer.get()
    val body = ByteArray(buffer.remaining()).also { buffer.get(it) }
    return when (kind) {
      CONNECTION -> ConnectionFrame(body)
      ERROR -> ErrorFrame(String(body))
      else -> throw IllegalArgumentException("unknown frame kind $kind")
    }
  }
}

class ChannelException(val expected: Class<*>, val received: Frame) :
  Exception("expected ${expected.simpleName}, received $received")
