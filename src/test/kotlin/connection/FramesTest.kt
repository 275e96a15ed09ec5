/*
 * Tests length-framed messaging between two ChannelConnections over a loopback socket pair from
 * start, and the queued writes of BufferedChannel. Each test makes its own pair and connections on
 * the instance's lifetime, which end() terminates after every test. A test method gets a fresh
 * instance, so no lifetime is shared between tests.
 */
package connection

import com.intellij.platform.split.connection.impl.io.frame.ConnectionFrame
import com.intellij.platform.split.connection.impl.io.frame.Frame
import com.intellij.platform.split.connection.io.BufferedChannel
import com.intellij.platform.split.connection.io.ChannelConnection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class FramesTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun end() {
    lifetime.terminate()
  }

  @Test
  fun `frames arrive in order and intact at receiveFrame and at a subscriber`() {
    val (a, b) = start.socketPair()
    val writer = ChannelConnection(lifetime, "writer", a)
    val reader = ChannelConnection(lifetime, "reader", b)
    reader.start()
    // The 100,000 random bytes check that arbitrary binary content, not only text, arrives intact.
    val bodies = listOf("one".toByteArray(), Random.nextBytes(100_000), "three".toByteArray(), "four".toByteArray())
    writer.writeFrame(ConnectionFrame(bodies[0]))
    writer.writeFrame(ConnectionFrame(bodies[1]))
    runBlocking {
      assertContentEquals(bodies[0], reader.receiveFrame().body)
      assertContentEquals(bodies[1], reader.receiveFrame().body)
    }
    val subscribed = CopyOnWriteArrayList<Frame>()
    reader.subscribe(lifetime, { true }) { subscribed.add(it) }
    // Nothing signals that the subscription is active, so the pause keeps the next writes from
    // arriving before it.
    Thread.sleep(200)
    writer.writeFrame(ConnectionFrame(bodies[2]))
    writer.writeFrame(ConnectionFrame(bodies[3]))
    waitUntil { subscribed.size == 2 } // while the connection runs
    assertEquals(listOf("three", "four"), subscribed.map { String(it.body) })
  }

  @Test
  fun `close ends a pending receiveFrame and closes the channel`() {
    val (_, b) = start.socketPair()
    val reader = ChannelConnection(lifetime, "reader", b)
    reader.start()
    // The receive runs on the IO dispatcher. runCatching turns the failure that close causes into
    // a Result the test can inspect.
    val pending = CoroutineScope(Dispatchers.IO).async { runCatching { reader.receiveFrame() } }
    Thread.sleep(200)
    reader.close()
    // withTimeout bounds the wait, so a receive that never ends fails the test after five seconds
    // instead of hanging.
    assertTrue(runBlocking { withTimeout(5_000) { pending.await() } }.isFailure)
    assertFalse(b.isOpen)
  }

  @Test
  fun `a negative or oversized length header is reported as an error`() {
    for (header in listOf(-1, 300_000_001)) {
      val (a, b) = start.socketPair()
      val reader = ChannelConnection(lifetime, "reader", b)
      val errors = CopyOnWriteArrayList<Throwable>()
      reader.subscribeErrors(lifetime) { errors.add(it) }
      Thread.sleep(200)
      reader.start()
      // A bare four-byte big-endian length with no body. Both values must make the reader report
      // exactly one IllegalStateException, as the next lines check.
      a.write(ByteBuffer.allocate(4).putInt(header).flip())
      waitUntil { errors.isNotEmpty() }
      assertIs<IllegalStateException>(errors.single())
      reader.close()
    }
  }

  @Test
  fun `buffered channel delivers queued writes in order and refuses writes after close`() {
    val (a, b) = start.socketPair()
    val buffered = BufferedChannel(lifetime, "buffered", a, 5.seconds)
    val parts = List(5) { "part$it;" }
    val started = System.nanoTime()
    parts.forEach { buffered.write(ByteBuffer.wrap(it.toByteArray())) }
    val expected = parts.joinToString("")
    val received = ByteBuffer.allocate(expected.length)
    // One read may return only part of the 30 bytes (five parts of six characters), so it loops
    // until the buffer is full.
    while (received.hasRemaining()) b.read(received)
    assertEquals(expected, String(received.array()))
    // The two-second bound is under the five-second timeout, so passing shows queued writes go out
    // without waiting it out.
    assertTrue(System.nanoTime() - started < 2_000_000_000L, "written without waiting out the poll timeout")
    buffered.close()
    // A write after close must throw ClosedChannelException instead of being queued.
    assertThrows<ClosedChannelException> { buffered.write(ByteBuffer.wrap(byteArrayOf(1))) }
  }
}
