// The start: does the host's part that the IDE does for this code (creates the classes, hands them
// sockets on loopback, plays the peers) and prints what each job returns.
package start

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigInternalWidgetModel
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigInternalWidgetTab
import com.intellij.platform.split.connection.creators.SocketTransportCreator
import com.intellij.platform.split.connection.creators.TransportCreatorRegistry
import com.intellij.platform.split.connection.impl.io.frame.ConnectionFrame
import com.intellij.platform.split.connection.io.BufferedChannel
import com.intellij.platform.split.connection.io.ChannelConnection
import com.intellij.platform.split.connection.lifecycle.SocketConnection
import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.QuicClientStreamTransport
import com.intellij.platform.split.connection.network.quic.QuicheStandInPacket
import com.intellij.platform.split.connection.network.quic.StunConnector
import com.intellij.platform.split.connection.network.quic.StunTurnUrl
import com.intellij.platform.split.connection.registry.ClientWireRegistry
import com.intellij.platform.split.connection.registry.WireConnection
import com.intellij.platform.split.connection.registry.WireEntry
import com.intellij.platform.split.connection.registry.WireInfo
import com.intellij.platform.split.connection.session.ConnectingState
import com.intellij.platform.split.connection.session.ConnectionState
import com.intellij.platform.split.connection.session.ObservableProperty
import com.intellij.platform.split.connection.state.ConnectionStateTracker
import com.intellij.platform.split.connection.state.toConnectionStateKind
import com.jetbrains.codeWithMe.config.ClientConfig
import com.jetbrains.codeWithMe.config.ConnectionInfo
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import stun.LocalStunServer

/**
 * Every socket, peer and client in this file binds or connects to this address, so the jobs stay
 * on the local machine.
 */
private val loopback: InetAddress = InetAddress.getLoopbackAddress()

/** A loopback server socket and a client socket connected to it. */
fun socketPair(): Pair<SocketChannel, SocketChannel> = ServerSocketChannel.open().use { server ->
  server.bind(InetSocketAddress(loopback, 0))
  // Binding port 0 lets the system pick a free port. The connect completes from the listen backlog
  // before accept runs. `use` closes only the listening socket and leaves both connected channels
  // for the caller to close.
  val client = SocketChannel.open(server.localAddress)
  client to server.accept()
}

/** The host's side of a handshake: answers each client with one byte, 1 when [verify] accepts its id. */
class HandshakePeer(lifetime: Lifetime, private val verify: (String) -> Boolean) {
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(loopback, 0))
  val address = server.localAddress as InetSocketAddress

  init {
    // Closing the listener at lifetime end makes the blocked accept throw. runCatching turns that
    // into null, and the loop stops.
    lifetime.onTermination { server.close() }
    thread(isDaemon = true, name = "Handshake peer") {
      while (server.isOpen) {
        val channel = runCatching { server.accept() }.getOrNull() ?: break
        // Each accepted channel is also closed with the lifetime, so these registrations pile up,
        // one per client, until the lifetime ends.
        lifetime.onTermination { channel.close() }
        val connection = ChannelConnection(lifetime, "peer", channel)
        connection.start()
        // Each request is awaited on its own thread, so the accept loop can take the next client
        // meanwhile. runBlocking bridges to the suspending receiveFrame.
        thread(isDaemon = true) {
          val request = runBlocking { connection.receiveFrame() }
          // The request body is read as UTF-8 text and passed to verify, and the reply is a
          // one-byte frame. With verify { it == "alice" }, a body "alice" gets 1 and any other
          // body gets 0.
          connection.writeFrame(ConnectionFrame(byteArrayOf(if (verify(String(request.body))) 1 else 0)))
        }
      }
    }
  }
}

/** A tracker that keeps each state it applies. */
fun recordingTracker(scope: CoroutineScope, applied: MutableList<ConnectionStateKind>): ConnectionStateTracker =
  object : ConnectionStateTracker(scope) {
    override val tag: String get() = "tracker"
    // Records each applied state in order; main prints this list and the tests compare against it.
    override suspend fun applyState(state: ConnectionStateKind) {
      applied.add(state)
    }
    // Only emits Terminated. StateTest waits for that state after disconnect and expects later
    // emissions to be rejected.
    override suspend fun disconnect(exitCode: Int, message: String?) {
      emitState(ConnectionStateKind.Terminated)
    }
  }

/** A QUIC peer of the quiche stand-in: answers the handshake and echoes each stream message as "echo: ...". */
fun quicEchoPeer(lifetime: Lifetime, answer: Boolean = true): InetSocketAddress {
  val socket = DatagramSocketWrapper(lifetime, DatagramSocket(InetSocketAddress(loopback, 0)))
  // Replies go back to the sender address that comes with each datagram. Bytes that decode returns
  // null for are dropped without a reply.
  socket.adviseOnRemainingPackets(lifetime) { sender, bytes ->
    val received = QuicheStandInPacket.decode(bytes) ?: return@adviseOnRemainingPackets
    val reply = when (received.type) {
      // Answering INITIAL with HANDSHAKE_DONE is what lets the client reach its connected state.
      QuicheStandInPacket.INITIAL -> QuicheStandInPacket(QuicheStandInPacket.HANDSHAKE_DONE)
      // A STREAM packet comes back on the same stream id with its data prefixed, so "ping" returns
      // as "echo: ping".
      QuicheStandInPacket.STREAM -> QuicheStandInPacket(QuicheStandInPacket.STREAM, received.streamId, false, "echo: ".toByteArray() + received.data)
      else -> null
    }
    // With answer false, packets are still decoded but nothing is sent, so the client's handshake
    // never completes. QuicTest relies on this for its timeout case.
    if (answer && reply != null) socket.send(reply.encode(), sender)
  }
  return socket.localAddress!!
}

fun main() {
  // Owns the sockets, peers and nested lifetimes the jobs create. Terminating it in finally closes
  // them whether the jobs finish or throw.
  val lifetime = LifetimeDefinition()
  try {
    runBlocking { runJobs(lifetime) }
  }
  finally {
    lifetime.terminate()
  }
}

/**
 * The jobs run in order and are not independent. The connection from the first job, and the
 * session and wireLifetime from the transport and registry jobs, are reused by the control-center
 * tab at the end.
 */
private suspend fun runJobs(lifetime: LifetimeDefinition) {
  // Connection states: a SocketConnection to a loopback server, its states fed to a tracker.
  val (client, server) = socketPair()
  val socketLifetime = lifetime.createNested()
  val connection = SocketConnection(socketLifetime, "state", client)
  // Thread-safe lists are needed because the advise callback and the tracker's collector on
  // Dispatchers.Default append to them while this coroutine reads.
  val states = CopyOnWriteArrayList<ConnectionState>()
  val applied = CopyOnWriteArrayList<ConnectionStateKind>()
  val tracker = recordingTracker(CoroutineScope(Dispatchers.Default), applied)
  // StateTest shows the tracker applies NotConnected before the first emitted state, so after this
  // wait the list holds NotConnected, then Connecting.
  tracker.emitState(ConnectionStateKind.Connecting)
  waitFor { applied.lastOrNull() == ConnectionStateKind.Connecting } // the tracker's collectors have subscribed
  // Each change is recorded and forwarded as a state kind. runBlocking is needed because the
  // callback cannot suspend, and it holds the notifying thread until emitState returns.
  connection.connected.advise(socketLifetime) { state ->
    states.add(state)
    runBlocking { tracker.emitState(toConnectionStateKind(state)) }
  }
  waitFor { connection.connected.value != ConnectingState }
  // Closing the accepted side gives the client end of stream; the reading thread below then closes
  // the client channel.
  server.close()
  // the host reads the socket: at its end of stream it closes it
  thread(isDaemon = true) { while (client.read(ByteBuffer.allocate(64)) >= 0) Unit; client.close() }
  waitFor { ObservableProperty.isActive(connection.connected).not() }
  // Nothing signals that the tracker has applied the last forwarded state, so a fixed pause gives
  // it time before printing.
  delay(200.milliseconds)
  println("state: SocketConnection went ${states.joinToString(" -> ")}; tracker applied ${applied.joinToString(" -> ")}")

  // Frames: a ChannelConnection writing through a BufferedChannel, another one reading.
  val (a, b) = socketPair()
  // Only the writer goes through BufferedChannel, with 5 ms as its timeout argument. The reader
  // reads the raw socket, so frames must survive the buffering unchanged. As in FramesTest, only
  // the reading side is started.
  val writer = ChannelConnection(lifetime, "writer", BufferedChannel(lifetime, "writer", a, 5.milliseconds))
  val reader = ChannelConnection(lifetime, "reader", b)
  reader.start()
  // The 70,000-byte third body carries a much larger frame through the same path.
  listOf("first", "second", "x".repeat(70_000)).forEach { writer.writeFrame(ConnectionFrame(it.toByteArray())) }
  val frames = List(3) { reader.receiveFrame().body }
  // Bodies over 20 bytes print as their size, so the third shows as "70000 bytes".
  println("frames: received ${frames.map { if (it.size > 20) "${it.size} bytes" else String(it) }}")

  // Transport race: one creator whose peer verifies the client, one whose peer refuses it.
  val registry = TransportCreatorRegistry(lifetime)
  val refusing = HandshakePeer(lifetime) { false }
  val verifying = HandshakePeer(lifetime) { it == "alice" }
  // Both creators present ClientId alice, so the two peers differ only in their answer. The
  // printed session name shows which creator's session connect returned.
  registry.addCreator(SocketTransportCreator("refusing", lifetime, refusing.address, ClientId("alice")))
  registry.addCreator(SocketTransportCreator("verifying", lifetime, verifying.address, ClientId("alice")))
  val session = registry.connect(lifetime)
  println("transport: connect returned session '${session.name}', frame attached: ${session.connectionFrame.frame != null}")

  // Client registry: the session registered under its client id.
  val wires = ClientWireRegistry(lifetime, cleanupEnabled = false)
  // The entry's connection is tied to this lifetime. RegistryTest expects terminating it to remove
  // the entry, which the second registry line prints.
  val wireLifetime = lifetime.createNested()
  wires.register(session.clientId, WireEntry(WireInfo(session, WireConnection(wireLifetime))))
  wires.refreshTimestamp(session.clientId)
  println("registry: contains alice = ${wires.contains(session.clientId)}, session = ${wires.getSession(session.clientId)}, " +
          "bytes = ${session.totalBytes}")
  wireLifetime.terminate()
  println("registry: after its connection ended, contains alice = ${wires.contains(session.clientId)}")

  // NAT address from the local STUN stand-in.
  LocalStunServer().use { stunServer ->
    val udp = DatagramSocketWrapper(lifetime, DatagramSocket(InetSocketAddress(loopback, 0)))
    // One STUN URL points at the local server's port. The mapped address is requested through udp,
    // whose local address is printed beside it.
    val address = StunConnector.getStunnedAddress(lifetime, listOf(StunTurnUrl(StunTurnUrl.Protocol.STUN, loopback.hostAddress, stunServer.port)), udp)
    println("stun: mapped address $address for local socket ${udp.localAddress}")
  }

  // QUIC: a stream to a loopback peer of the quiche stand-in.
  val quicLifetime = lifetime.createNested()
  val quicSocket = DatagramSocketWrapper(quicLifetime, DatagramSocket(InetSocketAddress(loopback, 0)))
  // The transport and the echo peer share quicLifetime, so terminating it stops both. The
  // two-second Duration is the idle timeout; QuicTest shows that an unanswered connection ends
  // failed with a timeout.
  val quic = QuicClientStreamTransport(quicLifetime, quicSocket, quicEchoPeer(quicLifetime), "localhost", Duration.ofSeconds(2))
  waitFor { ObservableProperty.isConnected(quic.connected) }
  // The message is queued first and the wakeup added after it, the same order QuicTest uses.
  quic.toSendQueue.add("ping".toByteArray())
  quic.wakeupQueue.add(true)
  // Waits at most five seconds. On timeout, poll returns null and null is printed; otherwise the
  // reply is "echo: ping".
  val echo = quic.receivedQueue.poll(5, TimeUnit.SECONDS)?.let { String(it) }
  quicLifetime.terminate()
  println("quic: reply '$echo', state after the lifetime ended: ${quic.connected.value}")

  // Client configuration read from JSON.
  val json = Json { prettyPrint = false }
  // Fields left out of this document must have defaults to decode; ConfigTest shows a missing
  // required field throwing MissingFieldException.
  val config = json.decodeFromString<ClientConfig>(
    """{"name":"client","version":"1.0","clientUrl":"https://example.invalid/client.tar.gz","jreUrl":"","clientBuildId":"241.1",""" +
    """"jreBuildId":null,"extraArtifacts":[{"url":"https://example.invalid/a.zip"}],"tags":[{"name":"stable"}]}""")
  val info = json.decodeFromString<ConnectionInfo>(
    """{"name":"session","hostUri":"tcp://localhost:5990","joinUri":"https://example.invalid/join","roles":[{"id":"editor"}],"participants":[]}""")
  println("config: $config")
  println("config: $info")

  // Control-center tab over the running session.
  val tabLifetime = lifetime.createNested()
  val dropped = CopyOnWriteArrayList<String>()
  // Wraps the first job's connection state, closed by now. It reads the byte count through the
  // lambda, so it sees session.totalBytes at call time.
  val model = ConnectionConfigInternalWidgetModel(connection.connected) { session.totalBytes }
  val tab = object : ConnectionConfigInternalWidgetTab() {
    override fun getModel(lifetime: Lifetime, project: Project) = model
    // Each drop records its name, so the output shows which buttons reached which method.
    override fun dropTransport(project: Project) { session.close(); dropped.add("transport") }
    override fun dropWire(project: Project) { wireLifetime.terminate(); dropped.add("wire") }
  }
  val project = object : Project { override val name = "start" }
  val control = tab.getControl(tabLifetime, project)
  val controls = control.walk().toList()
  // single throws unless the walked tree holds exactly one BeLink, the reset link.
  val reset = controls.filterIsInstance<BeLink>().single()
  println("tab: ${controls.size} controls, reset link visible: ${reset.visible.value}")
  model.connectionConfigProperties.first().value.set("45")
  println("tab: after a change, reset link visible: ${reset.visible.value}")
  reset.click()
  println("tab: after reset, reset link visible: ${reset.visible.value}")
  // The filter keeps the buttons that are not links, the drop buttons. Clicking them calls
  // dropTransport and dropWire through the tab.
  controls.filter { it is BeButton && it !is BeLink }.forEach { (it as BeButton).click() }
  println("tab: drop buttons called $dropped")
  model.connectionConfigProperties.first().value.set("45")
  println("tab: after the drops, a change shows the reset link: ${reset.visible.value}")
  tabLifetime.terminate()
}

/**
 * Suspends with delay instead of blocking: 500 checks 10 ms apart, roughly five seconds, before
 * error throws IllegalStateException "timed out". The tests use the blocking waitUntil with a
 * 10-second deadline instead.
 */
private suspend fun waitFor(condition: () -> Boolean) {
  repeat(500) {
    if (condition()) return
    delay(10.milliseconds)
  }
  error("timed out")
}
