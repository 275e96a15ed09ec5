package com.intellij.platform.split.connection

/** The kinds of transport a session can run over. */
enum class TransportType(val stringId: String) {
  SOCKET("socket"),
  QUIC("quic"),
}
