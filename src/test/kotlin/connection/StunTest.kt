/*
 * Checks how StunConnector.getStunnedAddress picks a mapped address from local STUN servers on
 * loopback. The first test lists a silent server before one that answers, the second gives only a
 * silent server and a short timeout, and the third sends a hand-built reply that carries two
 * mapped addresses. Each test uses one socket bound to an ephemeral loopback port and wrapped in
 * DatagramSocketWrapper under a lifetime. end() terminates that lifetime after each test, and
 * JUnit builds a new instance per test, so every test gets its own socket and lifetime.
 */
package connection

import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.StunConnector
import com.intellij.platform.split.connection.network.quic.StunTurnUrl
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.attribute.AttributeFactory
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.stack.StunStack
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import stun.LocalStunServer
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class StunTest {
  private val lifetime = LifetimeDefinition()
  private val loopback = InetAddress.getLoopbackAddress()
  /**
   * Port 0 lets the OS pick a free port, so the first test can only compare against whatever
   * localAddress reports.
   */
  private val socket = DatagramSocketWrapper(lifetime, DatagramSocket(InetSocketAddress(loopback, 0)))

  @AfterEach
  fun end() {
    // Ends the lifetime that the wrapper and every getStunnedAddress call in these tests were
    // given.
    lifetime.terminate()
  }

  private fun url(port: Int) = StunTurnUrl(StunTurnUrl.Protocol.STUN, loopback.hostAddress, port)

  @Test
  fun `the answering server's mapped address is the socket's own`() {
    // The silent server comes first in the list, so the result must still come from the answering
    // server.
    LocalStunServer(silent = true).use { silent ->
      LocalStunServer().use { server ->
        val address = runBlocking { StunConnector.getStunnedAddress(lifetime, listOf(url(silent.port), url(server.port)), socket) }
        assertEquals(socket.localAddress, address)
      }
    }
  }

  @Test
  fun `a silent server gives null after the timeout`() {
    LocalStunServer(silent = true).use { silent ->
      val startedAt = System.currentTimeMillis()
      val address = runBlocking { StunConnector.getStunnedAddress(lifetime, listOf(url(silent.port)), socket, Duration.ofMillis(700)) }
      assertNull(address)
      // The elapsed-time check shows the call waited out the 700 ms before giving null, rather
      // than giving up early.
      assertTrue(System.currentTimeMillis() - startedAt >= 700)
    }
  }

  @Test
  fun `a MAPPED-ADDRESS wins over the XOR-MAPPED-ADDRESS`() {
    // Port 4242 differs from the socket's real port, so the assertion shows which of the two
    // attributes was used.
    val injected = TransportAddress(loopback, 4242, Transport.UDP)
    val server = DatagramSocket(InetSocketAddress(loopback, 0))
    thread(isDaemon = true) {
      val packet = DatagramPacket(ByteArray(2048), 2048)
      // When receive fails, for example because use {} closed the socket at the end of the test,
      // the thread ends without replying.
      runCatching { server.receive(packet) }.onFailure { return@thread }
      val request = Message.decode(packet.data, 0, packet.length) as Request
      // The response carries the sender's real address, and the injected MAPPED-ADDRESS is added
      // on top of it.
      val response = MessageFactory.createBindingResponse(request, TransportAddress(packet.address, packet.port, Transport.UDP))
      response.putAttribute(AttributeFactory.createMappedAddressAttribute(injected))
      // Copying the transaction ID ties the response to the request it answers.
      response.setTransactionID(request.transactionID)
      val bytes = response.encode(StunStack())
      server.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
    }
    server.use {
      val address = runBlocking { StunConnector.getStunnedAddress(lifetime, listOf(url(server.localPort)), socket) }
      assertEquals(InetSocketAddress(loopback, 4242), address)
    }
  }
}
