/*
 * Drives a QuicClientStreamTransport against the echo peer from start over loopback datagrams. The
 * test moves messages through toSendQueue, wakeupQueue and receivedQueue, then watches the
 * connected property. Both the transport and the peer die with the instance lifetime.
 */
package connection

import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.QuicClientStreamTransport
import com.intellij.platform.split.connection.network.quic.QuicTimeoutException
import com.intellij.platform.split.connection.session.ClosedState
import com.intellij.platform.split.connection.session.ConnectedState
import com.intellij.platform.split.connection.session.FailedConnectionState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class QuicTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun end() {
    lifetime.terminate()
  }

  /**
   * The answer flag decides whether the peer replies at all. A silent peer leaves only the idle
   * timeout to end the connection.
   */
  private fun transport(answer: Boolean, idleTimeout: Duration) = QuicClientStreamTransport(
    lifetime, DatagramSocketWrapper(lifetime, DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))),
    start.quicEchoPeer(lifetime, answer), "localhost", idleTimeout)

  @Test
  fun `a stream reaches the peer and its reply comes back until the lifetime ends`() {
    val quic = transport(answer = true, idleTimeout = Duration.ofSeconds(5))
    waitUntil { quic.connected.value == ConnectedState }
    val big = ByteArray(3000) { 'a'.code.toByte() }
    quic.toSendQueue.add("hello".toByteArray())
    quic.toSendQueue.add(big)
    quic.wakeupQueue.add(true)
    assertEquals("echo: hello", String(quic.receivedQueue.poll(5, TimeUnit.SECONDS)!!))
    // The 3000-byte message is expected back as three messages, each with its own prefix: 3 × 6 +
    // 3000 = 3018 bytes. A poll timing out yields null, which ends the sequence early and leaves
    // the size short.
    val echoed = generateSequence { quic.receivedQueue.poll(5, TimeUnit.SECONDS) }.take(3).fold(ByteArray(0)) { all, part -> all + part }
    assertEquals(3 * "echo: ".length + big.size, echoed.size)
    lifetime.terminate()
    // Checked right after terminate, with no wait, so the close must already be visible.
    assertEquals(ClosedState, quic.connected.value)
  }

  @Test
  fun `a peer that never answers ends failed with a timeout`() {
    val quic = transport(answer = false, idleTimeout = Duration.ofMillis(600))
    // With the 600 ms idle timeout and no answer, the state must become failed, carrying a
    // QuicTimeoutException.
    waitUntil { quic.connected.value is FailedConnectionState }
    assertIs<QuicTimeoutException>((quic.connected.value as FailedConnectionState).exception)
  }
}
