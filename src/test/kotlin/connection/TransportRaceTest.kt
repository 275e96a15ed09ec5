/*
 * Tests TransportCreatorRegistry.connect as it races SocketTransportCreators, each aimed at a
 * start.HandshakePeer whose lambda decides whether it verifies the handshake. One test expects the
 * session from the verifying creator. The other expects failures in three cases: with no creators,
 * with only a refusing peer, and with a hanging QUIC creator once the shared connect timeout is
 * lowered.
 */
package connection

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.core.settings.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.creators.ClientSession
import com.intellij.platform.split.connection.creators.SocketTransportCreator
import com.intellij.platform.split.connection.creators.TransportCreator
import com.intellij.platform.split.connection.creators.TransportCreatorRegistry
import com.intellij.platform.split.connection.error.ConnectionException
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class TransportRaceTest {
  private val lifetime = LifetimeDefinition()
  private val registry = TransportCreatorRegistry(lifetime)

  @AfterEach
  fun end() {
    lifetime.terminate()
  }

  private fun creator(name: String, verify: Boolean) =
    SocketTransportCreator(name, lifetime, start.HandshakePeer(lifetime) { verify }.address, ClientId("bob"))

  @Test
  fun `connect returns the session whose peer verified it`() {
    registry.addCreators(listOf(creator("refusing", false), creator("verifying", true)))
    val session = runBlocking { registry.connect(lifetime) }
    assertEquals("verifying", session.name)
    assertNotNull(session.connectionFrame.frame)
    assertEquals(session, session.sessionHandshakeOrNull())
    // Both socket creators are still registered after connect has returned.
    assertEquals(2, registry.getCreatorsFor(TransportType.SOCKET).size)
  }

  @Test
  fun `connect fails without creators, when all peers refuse and past the connect timeout`() {
    assertThrows<ConnectionException> { runBlocking { registry.connect(lifetime) } }

    registry.addCreator(creator("refusing", false))
    // A lone refusing peer fails with ConnectionException, not with a timeout.
    assertThrows<ConnectionException> { runBlocking { registry.connect(lifetime) } }

    val hanging = TransportRaceTest.hanging()
    // A separate registry keeps the refusing creator out, so only the timeout can end this call.
    val late = TransportCreatorRegistry(lifetime).apply { addCreator(hanging) }
    val setting = ConnectionTimeouts.connectTimeout()
    // connectTimeout is shared setting state; 300 ms lets the hanging creator hit it quickly.
    setting.value = 300.milliseconds
    try {
      // Past the connect timeout the failure is IllegalStateException rather than
      // ConnectionException.
      assertThrows<IllegalStateException> { runBlocking { late.connect(lifetime) } }
    }
    finally {
      // Resetting in finally restores 30 seconds even when the assertion fails, so no later test
      // sees 300 ms.
      setting.value = 30.seconds
    }
  }

  private companion object {
    fun hanging() = object : TransportCreator {
      override val name = "hanging"
      override val type = TransportType.QUIC
      // awaitCancellation never returns, so only cancellation ends this creator's attempt.
      override suspend fun createTransport(): ClientSession = awaitCancellation()
    }
  }
}
