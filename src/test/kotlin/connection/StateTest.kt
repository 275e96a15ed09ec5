/*
 * Tests the connection state model. SocketConnection must move from connecting to connected to
 * closed, or to failed for a refused port. ObservableProperty has fixed transition rules and a
 * flow of its changes. ConnectionStateTracker, through start's recordingTracker, applies, skips or
 * rejects state kinds. The waitUntil helper at the end is shared by all tests in this package.
 */
package connection

import com.intellij.platform.split.connection.lifecycle.SocketConnection
import com.intellij.platform.split.connection.session.ClosedState
import com.intellij.platform.split.connection.session.ConnectedState
import com.intellij.platform.split.connection.session.ConnectingState
import com.intellij.platform.split.connection.session.ConnectionState
import com.intellij.platform.split.connection.session.DeclinedWireState
import com.intellij.platform.split.connection.session.FailedConnectionState
import com.intellij.platform.split.connection.session.ObservableProperty
import com.intellij.platform.split.connection.state.toConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class StateTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun end() {
    lifetime.terminate()
  }

  @Test
  fun `socket connection goes connecting, connected, closed and the tracker follows`() {
    val (client, server) = start.socketPair()
    val connection = SocketConnection(lifetime, "test", client)
    val applied = CopyOnWriteArrayList<ConnectionStateKind>()
    val tracker = start.recordingTracker(CoroutineScope(Dispatchers.Default), applied)
    // Emitting and waiting first makes sure the tracker is collecting before the connection's
    // states are forwarded.
    runBlocking { tracker.emitState(ConnectionStateKind.Connecting) }
    waitUntil { applied.lastOrNull() == ConnectionStateKind.Connecting }
    connection.connected.advise(lifetime) { state ->
      runBlocking { tracker.emitState(toConnectionStateKind(state)) }
    }
    waitUntil { connection.connected.value == ConnectedState }
    server.close()
    // Draining to end of stream and closing the client is what moves the connection to
    // ClosedState.
    thread { while (client.read(ByteBuffer.allocate(16)) >= 0) Unit; client.close() }
    waitUntil { connection.connected.value == ClosedState }
    waitUntil { applied.lastOrNull() == ConnectionStateKind.Closed }
    // Connecting appears once, because the tracker does not apply a repeat of its current state,
    // as the tracker test below shows.
    assertEquals(listOf(ConnectionStateKind.NotConnected, ConnectionStateKind.Connecting, ConnectionStateKind.Connected, ConnectionStateKind.Closed), applied)
  }

  @Test
  fun `socket connection to a closed port ends failed`() {
    // Binding and closing gives a port that nothing listens on.
    val port = ServerSocketChannel.open().use { it.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)); (it.localAddress as InetSocketAddress).port }
    val channel = SocketChannel.open().apply { configureBlocking(false) }
    val pending = runCatching { channel.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) }
    // A non-blocking connect to loopback may fail at once; then there is no pending connect for
    // SocketConnection to finish, and the test stops.
    if (pending.isFailure) return // the system refused at once: no connection to watch
    val connection = SocketConnection(lifetime, "closed", channel)
    waitUntil { connection.connected.value is FailedConnectionState }
    assertIs<IOException>((connection.connected.value as FailedConnectionState).exception)
  }

  @Test
  fun `property transitions follow the rules`() {
    val property = ObservableProperty()
    val seen = CopyOnWriteArrayList<ConnectionState>()
    property.change.advise(lifetime) { seen.add(it) }
    property.set(ConnectedState)
    // Rules checked here: no return to connecting once connected, and no change out of
    // ClosedState; set throws IllegalStateException on a refused change.
    assertThrows<IllegalStateException> { property.set(ConnectingState) }
    property.set(ClosedState)
    assertThrows<IllegalStateException> { property.set(ConnectedState) }
    assertThrows<IllegalStateException> { property.set(FailedConnectionState(IOException())) }
    // trySetValue reports a refused change as false instead of throwing, and seen gets only the
    // changes that succeeded.
    assertFalse(property.trySetValue(FailedConnectionState(IOException())))
    assertEquals(listOf<ConnectionState>(ConnectedState, ClosedState), seen)
    assertFalse(ObservableProperty.isActive(property))

    val failed = ObservableProperty()
    failed.set(FailedConnectionState(IOException("x")))
    // After a failure, ClosedState is ignored without error, while any other state is refused.
    failed.set(ClosedState) // ignored after a failure
    assertIs<FailedConnectionState>(failed.value)
    assertThrows<IllegalStateException> { failed.set(DeclinedWireState("no")) }

    val declined = ObservableProperty()
    assertTrue(declined.trySetValue(DeclinedWireState("no")))
    // A declined property behaves the same way: ClosedState is ignored and the reason survives
    // into the ConnectionStateKind.
    declined.set(ClosedState)
    assertIs<DeclinedWireState>(declined.value)
    assertThrows<IllegalStateException> { declined.set(ConnectedState) }
    assertEquals(ConnectionStateKind.Declined("no"), toConnectionStateKind(declined.value))
    assertEquals(ConnectionStateKind.Connecting, toConnectionStateKind(ConnectingState))
  }

  @Test
  fun `asFlow goes on emitting changes after the first value`() {
    val property = ObservableProperty()
    val seen = CopyOnWriteArrayList<ConnectionState>()
    val collector = CoroutineScope(Dispatchers.Default).launch { property.asFlow().collect { seen.add(it) } }
    // The first value is the property's current state, ConnectingState. Waiting for it keeps the
    // two sets below from racing the start of collection.
    waitUntil { seen.isNotEmpty() }
    property.set(ConnectedState)
    property.set(ClosedState)
    waitUntil { seen.size == 3 }
    assertEquals(listOf(ConnectingState, ConnectedState, ClosedState), seen)
    collector.cancel()
  }

  @Test
  fun `tracker accepts, skips and rejects transitions`() {
    val applied = CopyOnWriteArrayList<ConnectionStateKind>()
    val errors = CopyOnWriteArrayList<Throwable>()
    // SupervisorJob keeps one failed coroutine from cancelling the scope, and the handler collects
    // the rejections the test counts.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> errors.add(e) })
    val tracker = start.recordingTracker(scope, applied)
    runBlocking { tracker.emitState(ConnectionStateKind.Connecting) }
    waitUntil { applied.lastOrNull() == ConnectionStateKind.Connecting } // the tracker has subscribed
    runBlocking {
      tracker.emitState(ConnectionStateKind.Connected)
      // The second Connected is skipped, so five states are expected.
      tracker.emitState(ConnectionStateKind.Connected)
      tracker.emitState(ConnectionStateKind.Faulted("e"))
      tracker.emitState(ConnectionStateKind.Connecting)
    }
    waitUntil { applied.size == 5 }
    assertEquals(listOf(ConnectionStateKind.NotConnected, ConnectionStateKind.Connecting, ConnectionStateKind.Connected,
                        ConnectionStateKind.Faulted("e"), ConnectionStateKind.Connecting), applied)
    // NotConnected after Connecting must be rejected and reported as one IllegalStateException.
    runBlocking { tracker.emitState(ConnectionStateKind.NotConnected) }
    waitUntil { errors.isNotEmpty() }
    assertIs<IllegalStateException>(errors.single())

    val terminated = start.recordingTracker(scope, CopyOnWriteArrayList())
    runBlocking {
      terminated.emitState(ConnectionStateKind.Connecting)
      terminated.disconnect(0, null)
      waitUntil { runBlocking { terminated.awaitState() } == ConnectionStateKind.Terminated }
      // After Terminated, emitting Connecting is rejected, which makes the second error.
      terminated.emitState(ConnectionStateKind.Connecting)
    }
    waitUntil { errors.size == 2 }
  }
}

/**
 * Blocks the calling thread, checking every 10 ms. After ten seconds, check throws
 * IllegalStateException "condition not met in time", failing the test.
 */
fun waitUntil(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "condition not met in time" }
    Thread.sleep(10)
  }
}
