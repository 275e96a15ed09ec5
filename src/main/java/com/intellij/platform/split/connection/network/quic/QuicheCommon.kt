/*
 * Helps call the quiche library through JNA. It names and checks quiche's negative error codes,
 * converts between Kotlin and native types, builds a native socket address from an
 * InetSocketAddress, and sets options on a quiche config.
 */
package com.intellij.platform.split.connection.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.time.Duration

object QuicheCommon {
  /** quiche's error codes, from QUICHE_ERR_DONE (-1) down. */
  private val errorNames = listOf(
    "DONE", "BUFFER_TOO_SHORT", "UNKNOWN_VERSION", "INVALID_FRAME", "INVALID_PACKET", "INVALID_STATE",
    "INVALID_STREAM_STATE", "INVALID_TRANSPORT_PARAM", "CRYPTO_FAIL", "TLS_FAIL", "FLOW_CONTROL", "STREAM_LIMIT",
    "FINAL_SIZE", "CONGESTION_CONTROL", "STREAM_STOPPED", "STREAM_RESET", "ID_LIMIT", "OUT_OF_IDENTIFIERS",
    "KEY_UPDATE", "CRYPTO_BUFFER_EXCEEDED",
  )

  /**
   * The code -1 maps to index 0, so -1 gives "DONE" and -2 gives "BUFFER_TOO_SHORT". Zero,
   * positive codes and codes past the end of the list give UNKNOWN(code).
   */
  fun getQuicheErrorName(code: Number): String =
    errorNames.getOrNull((-code.toLong() - 1).toInt()) ?: "UNKNOWN($code)"

  /** Throws when [code] is one of quiche's errors. */
  fun assertQuicheError(message: String, code: Long) {
    // -1 (DONE) throws here as well; isQuicheErrDone is what tells it apart from a real error.
    if (code < 0) throw IOException("$message: ${getQuicheErrorName(code)}")
  }

  val Long.isQuicheErrDone: Boolean get() = this == -1L

  fun Byte.toBoolean(): Boolean = this != 0.toByte()
  fun Boolean.toByte(): Byte = if (this) 1 else 0
  fun Int.toNativeSize(): NativeSize = NativeSize(toLong())
}

/** A native sockaddr of an address, as quiche takes it. */
class QuicheSockAddr(val quicheSockAddr: Pointer, private val length: Int) {
  val nativeSize: NativeSize get() = NativeSize(length.toLong())
  fun size(): Int = length
}

private const val AF_INET: Short = 2
private const val AF_INET6: Short = 10

/** This address as a Linux sockaddr_in or sockaddr_in6. */
fun InetSocketAddress.getQuicheSockAddr(): QuicheSockAddr {
  val ipv4 = address is Inet4Address
  // The buffer is 16 bytes for sockaddr_in or 28 for sockaddr_in6. It is zeroed, so the padding,
  // the IPv6 flow info and the scope id stay 0.
  val length = if (ipv4) 16 else 28
  val memory = Memory(length.toLong()).also { it.clear() }
  // The family is written in native byte order and the port after it in big-endian order: port
  // 4433 (0x1151) gives bytes 0x11 and 0x51.
  memory.setShort(0, if (ipv4) AF_INET else AF_INET6)
  memory.setByte(2, (port shr 8).toByte())
  memory.setByte(3, port.toByte())
  // IPv4's 4 address bytes follow the port at offset 4. IPv6's 16 bytes start at offset 8, after
  // the 4-byte flow info.
  memory.write(if (ipv4) 4 else 8, address.address, 0, address.address.size)
  return QuicheSockAddr(memory, length)
}

/** A quiche configuration. */
class QuicheConfig {
  val pointer: Pointer = Quiche.library.quiche_config_new(PROTOCOL_VERSION)

  fun setCommonSensibleOptions(idleTimeout: Duration) {
    Quiche.library.quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
  }

  /** Sets the ALPN protocols, each prefixed by its length. */
  fun setSupportedProtocols(protocols: Array<String>) {
    // Builds the ALPN list in wire form, where each name follows a length byte: ["h3"] becomes 2,
    // 'h', '3'.
    val bytes = protocols.flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }.toByteArray()
    QuicheCommon.assertQuicheError("set application protocols",
      Quiche.library.quiche_config_set_application_protos(pointer, bytes, NativeSize(bytes.size.toLong())).toLong())
  }

  private companion object {
    const val PROTOCOL_VERSION = 1
  }
}
