// Stand-in for the quiche native QUIC library, which no registry here serves. It is no QUIC stack:
// it implements the called quiche_* functions over a plain datagram format (see QuicheStandInPacket)
// so that stream bytes travel between two peers. A connection sends INITIAL until the peer answers
// HANDSHAKE_DONE (then it is established), carries STREAM packets, and is closed by CLOSE in either
// direction or when nothing arrives within the idle timeout.
package com.intellij.platform.split.connection.network.quic

import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap

object Quiche {
  val library: QuicheStandIn = QuicheStandIn()
}

/** The datagrams of the stand-in: a type byte, a stream id, a fin byte, then the stream data. */
class QuicheStandInPacket(val type: Byte, val streamId: Long = 0, val fin: Boolean = false, val data: ByteArray = ByteArray(0)) {
  fun encode(): ByteArray =
    ByteBuffer.allocate(HEADER + data.size).put(type).putLong(streamId).put(if (fin) 1 else 0).put(data).array()

  companion object {
    const val INITIAL: Byte = 0
    const val HANDSHAKE_DONE: Byte = 1
    const val STREAM: Byte = 2
    const val CLOSE: Byte = 3
    const val HEADER = 10
    const val MAX_DATA = 1350

    fun decode(bytes: ByteArray, length: Int = bytes.size): QuicheStandInPacket? {
      if (length < HEADER) return null
      val buffer = ByteBuffer.wrap(bytes, 0, length)
      return QuicheStandInPacket(buffer.get(), buffer.getLong(), buffer.get() != 0.toByte(), ByteArray(buffer.remaining()).also { buffer.get(it) })
    }
  }
}

class QuicheStandIn {
  private class Config(var idleTimeoutMillis: Long = 30_000)

  private class Connection(val idleTimeoutMillis: Long) : PointerByReference() {
    val outgoing = ArrayDeque<QuicheStandInPacket>()
    val readable = LinkedHashMap<Long, ArrayDeque<QuicheStandInPacket>>()
    var established = false
    var closed = false
    var closing = false
    var idleDeadline = System.nanoTime() + idleTimeoutMillis * 1_000_000
    var retransmitAt = 0L
  }

  class StreamIterator(ids: Collection<Long>) {
    val ids = ArrayDeque(ids)
  }

  private val configs = ConcurrentHashMap<Pointer, Config>()

  /**
   * The version is ignored and a config is always made; quiche returns null for a version it does
   * not support.
   */
  fun quiche_config_new(version: Int): Pointer = Memory(8).also { configs[it] = Config() }

  fun quiche_config_set_max_idle_timeout(config: Pointer, millis: Long) {
    configs.getValue(config).idleTimeoutMillis = millis
  }

  /**
   * Only the length is checked and the bytes are never parsed, whereas quiche reads them as
   * length-prefixed protocol names and rejects a malformed list.
   */
  fun quiche_config_set_application_protos(config: Pointer, protos: ByteArray, length: NativeSize): Int =
    if (length.toInt() > 0) 0 else -8

  /**
   * The server name, connection id and both addresses are ignored and no TLS runs; quiche uses
   * them to build a real Initial packet.
   */
  @Suppress("UNUSED_PARAMETER")
  fun quiche_connect(serverName: String, scid: ByteArray, scidLength: NativeSize, local: Pointer, localLength: NativeSize,
                     peer: Pointer, peerLength: NativeSize, config: Pointer): PointerByReference =
    Connection(configs.getValue(config).idleTimeoutMillis).also { it.outgoing.add(QuicheStandInPacket(QuicheStandInPacket.INITIAL)) }

  private fun PointerByReference.conn() = this as Connection

  private fun remainingNanos(deadline: Long) = maxOf(0L, deadline - System.nanoTime())

  fun quiche_conn_timeout_as_nanos(connection: PointerByReference): Long = synchronized(connection) {
    val c = connection.conn()
    if (c.closed) -1L
    else if (!c.established) minOf(remainingNanos(c.idleDeadline), remainingNanos(c.retransmitAt))
    else remainingNanos(c.idleDeadline)
  }

  fun quiche_conn_timeout_as_millis(connection: PointerByReference): Long =
    quiche_conn_timeout_as_nanos(connection).let { if (it < 0) it else it / 1_000_000 }

  fun quiche_conn_on_timeout(connection: PointerByReference): Unit = synchronized(connection) {
    val c = connection.conn()
    val now = System.nanoTime()
    if (now >= c.idleDeadline) c.closed = true
    else if (!c.established && now >= c.retransmitAt && c.outgoing.isEmpty()) c.outgoing.add(QuicheStandInPacket(QuicheStandInPacket.INITIAL))
  }

  fun quiche_conn_recv(connection: PointerByReference, buffer: ByteBuffer, length: NativeSize, info: quiche_recv_info): Long = synchronized(connection) {
    val c = connection.conn()
    if (c.closed) return -1
    val bytes = ByteArray(length.toInt()).also { buffer.duplicate().get(it) }
    val packet = QuicheStandInPacket.decode(bytes) ?: return -5
    c.idleDeadline = System.nanoTime() + c.idleTimeoutMillis * 1_000_000
    when (packet.type) {
      QuicheStandInPacket.HANDSHAKE_DONE -> c.established = true
      QuicheStandInPacket.STREAM -> if (c.established) c.readable.getOrPut(packet.streamId) { ArrayDeque() }.add(packet) else return -6
      QuicheStandInPacket.CLOSE -> c.closed = true
      else -> return -5
    }
    length.toLong()
  }

  /**
   * Only at_sec of info is filled, from the wall clock; quiche also fills in the from and to
   * addresses of the packet.
   */
  fun quiche_conn_send(connection: PointerByReference, buffer: ByteBuffer, length: NativeSize, info: quiche_send_info): Long = synchronized(connection) {
    val c = connection.conn()
    if (c.closed) return -1
    val packet = c.outgoing.poll() ?: return -1
    val bytes = packet.encode()
    if (bytes.size > length.toInt()) return -2
    buffer.put(0, bytes)
    if (packet.type == QuicheStandInPacket.INITIAL) c.retransmitAt = System.nanoTime() + RETRANSMIT_NANOS
    if (packet.type == QuicheStandInPacket.CLOSE) c.closed = true
    info.at_sec = System.currentTimeMillis() / 1000
    info.write()
    bytes.size.toLong()
  }

  fun quiche_conn_is_established(connection: PointerByReference): Byte = synchronized(connection) { if (connection.conn().established) 1 else 0 }

  fun quiche_conn_is_in_early_data(connection: PointerByReference): Byte = 0

  fun quiche_conn_is_closed(connection: PointerByReference): Byte = synchronized(connection) { if (connection.conn().closed) 1 else 0 }

  fun quiche_conn_readable(connection: PointerByReference): StreamIterator = synchronized(connection) {
    StreamIterator(connection.conn().readable.filterValues { it.isNotEmpty() }.keys)
  }

  fun quiche_stream_iter_next(iterator: StreamIterator, streamId: LongByReference): Byte {
    val next = iterator.ids.poll() ?: return 0
    streamId.value = next
    return 1
  }

  fun quiche_stream_iter_free(iterator: StreamIterator) {
    iterator.ids.clear()
  }

  fun quiche_conn_stream_recv(connection: PointerByReference, streamId: Long, buffer: ByteBuffer, length: NativeSize, fin: ByteBuffer): Long = synchronized(connection) {
    val packet = connection.conn().readable[streamId]?.poll() ?: return -1
    if (packet.data.size > length.toInt()) return -2
    buffer.put(0, packet.data)
    fin.put(0, if (packet.fin) 1 else 0)
    packet.data.size.toLong()
  }

  fun quiche_conn_stream_send(connection: PointerByReference, streamId: Long, data: ByteArray, length: NativeSize, fin: Byte): Long = synchronized(connection) {
    val c = connection.conn()
    if (!c.established || c.closing) return -1
    val size = minOf(length.toInt(), QuicheStandInPacket.MAX_DATA)
    c.outgoing.add(QuicheStandInPacket(QuicheStandInPacket.STREAM, streamId, fin != 0.toByte() && size == length.toInt(), data.copyOf(size)))
    size.toLong()
  }

  @Suppress("UNUSED_PARAMETER")
  fun quiche_conn_close(connection: PointerByReference, app: Byte, error: Long, reason: Pointer?, reasonLength: NativeSize): Int = synchronized(connection) {
    val c = connection.conn()
    if (c.closed || c.closing) return -1
    c.closing = true
    c.outgoing.add(QuicheStandInPacket(QuicheStandInPacket.CLOSE))
    0
  }

  /**
   * This only drops the queued packets, while quiche frees the connection itself.
   */
  fun quiche_conn_free(connection: PointerByReference): Unit = synchronized(connection) {
    connection.conn().outgoing.clear()
  }

  private companion object {
    const val RETRANSMIT_NANOS = 200_000_000L
  }
}
