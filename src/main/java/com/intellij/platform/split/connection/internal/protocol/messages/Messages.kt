package com.intellij.platform.split.connection.internal.protocol.messages

/** What a session's frame is made from. */
data class FrameConfig(val protocolVersion: Int)

/** The protocol frame attached to a session once it is chosen. */
class ProtocolFrame(val config: FrameConfig)

object FrameFactory {
  fun createFrame(config: FrameConfig): ProtocolFrame = ProtocolFrame(config)
}

/** The peer's answer to a handshake. */
data class HandshakeVerification(val verified: Boolean)
