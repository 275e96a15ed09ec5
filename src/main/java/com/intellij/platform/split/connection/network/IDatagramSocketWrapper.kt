/*
 * Lets several parties share one UDP socket. One daemon thread receives each datagram, copies its
 * bytes, and passes them to every handler registered for the sender's address; when that address
 * has no handler, the bytes go to every catch-all handler. Handlers are added and removed under
 * their own lifetimes through concurrent collections, so they can change while the thread
 * dispatches. Ending the wrapper's lifetime closes the socket, which ends the receive loop.
 */
package com.intellij.platform.split.connection.network

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** A UDP socket whose datagrams are handed to handlers by the address they came from. */
interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress?

  fun send(bytes: ByteArray, address: InetSocketAddress)

  /** Calls [handler] with each datagram from [address] while [lifetime] lives. */
  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)

  /** Calls [handler] with the sender and bytes of each datagram that no address handler takes. */
  fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit)
}

/** Wraps [socket]; a receiving thread dispatches its datagrams until [lifetime] ends, which closes the socket. */
class DatagramSocketWrapper(lifetime: Lifetime, private val socket: DatagramSocket) : IDatagramSocketWrapper {
  /**
   * Handler lists keyed by sender address. An address keeps its entry after its handlers are
   * removed, and an empty list sends that sender's datagrams to the catch-all handlers.
   */
  private val byAddress = ConcurrentHashMap<InetSocketAddress, CopyOnWriteArrayList<(ByteArray) -> Unit>>()
  private val remaining = CopyOnWriteArrayList<(InetSocketAddress, ByteArray) -> Unit>()

  override val localAddress: InetSocketAddress? get() = socket.localSocketAddress as? InetSocketAddress

  init {
    // The thread starts inside the constructor, so datagrams that arrive before any handler is
    // registered reach no one. The thread name shows null when the socket is not bound.
    val receiver = thread(isDaemon = true, name = "Datagram receiver $localAddress") { receiveLoop() }
    // Closing the socket makes a blocked receive throw SocketException, which breaks the loop.
    // join then waits at most one second for the thread.
    lifetime.onTermination {
      socket.close()
      receiver.join(1000)
    }
  }

  override fun send(bytes: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(bytes, bytes.size, address))
  }

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    // Registration is skipped when the lifetime has already ended.
    if (!lifetime.isAlive) return
    val handlers = byAddress.computeIfAbsent(address) { CopyOnWriteArrayList() }
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    if (!lifetime.isAlive) return
    remaining.add(handler)
    lifetime.onTermination { remaining.remove(handler) }
  }

  private fun receiveLoop() {
    // One 64 KiB buffer, enough for the largest UDP payload, is reused for every packet. The bytes
    // are copied out before dispatch, so the next receive never overwrites what a handler holds.
    val buffer = ByteArray(65536)
    while (!socket.isClosed) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      }
      catch (e: SocketException) {
        break
      }
      val sender = packet.socketAddress as InetSocketAddress
      val bytes = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
      val handlers = byAddress[sender]
      try {
        // Address handlers win. When a sender has two handlers, both get the bytes and the
        // catch-all handlers get none.
        if (!handlers.isNullOrEmpty()) handlers.forEach { it(bytes) } else remaining.forEach { it(sender, bytes) }
      }
      catch (t: Throwable) {
        logger.warn("Datagram handler failed: ${t.message}", t)
      }
    }
  }

  private companion object {
    private val logger = Logger.getInstance(DatagramSocketWrapper::class.java)
  }
}
