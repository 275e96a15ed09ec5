/*
 * Tests ClientWireRegistry: lookup and removal of entries by client id, removal of stale entries
 * by polling, removal of oversized entries by cleanup, and refusal of duplicate ids. Entries come
 * from real handshakes against one HandshakePeer, whose lifetime-bound sockets end() closes with
 * the rest.
 */
package connection

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.creators.ClientSession
import com.intellij.platform.split.connection.creators.SocketTransportCreator
import com.intellij.platform.split.connection.registry.ClientWireRegistry
import com.intellij.platform.split.connection.registry.WireConnection
import com.intellij.platform.split.connection.registry.WireEntry
import com.intellij.platform.split.connection.registry.WireInfo
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RegistryTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Accepts every id except "refused", so one entry can carry a refused handshake.
   */
  private val peer = start.HandshakePeer(lifetime) { it != "refused" }

  @AfterEach
  fun end() {
    lifetime.terminate()
  }

  /** An entry whose session has done its handshake, and the lifetime of its connection. */
  private fun entry(id: String): Pair<WireEntry, LifetimeDefinition> {
    // Each entry gets its own nested lifetime as its connection, so a test can end one client
    // without ending the others.
    val connection = lifetime.createNested()
    val session: ClientSession = runBlocking {
      SocketTransportCreator(id, connection, peer.address, ClientId(id)).createTransport().also { it.handshake() }
    }
    return WireEntry(WireInfo(session, WireConnection(connection))) to connection
  }

  @Test
  fun `registers, finds, refreshes and removes clients`() {
    val registry = ClientWireRegistry(lifetime, cleanupEnabled = false)
    val (alice, aliceConnection) = entry("alice")
    val (refused, _) = entry("refused")
    registry.register(ClientId("alice"), alice)
    registry.register(ClientId("refused"), refused)
    assertTrue(registry.contains(ClientId("alice")))
    assertEquals(alice, registry.getEntry(ClientId("alice")))
    assertEquals(alice.info.session, registry.getSession(ClientId("alice")))
    // The refused entry is registered and found, but yields no session.
    assertNull(registry.getSession(ClientId("refused")))
    assertEquals(listOf(refused), registry.filterEntries { id, _ -> id.value == "refused" })
    // The factory would throw if called, so this checks an existing entry is returned without
    // creating one.
    assertEquals(alice, registry.getOrCreate(ClientId("alice")) { error("exists") })

    registry.refreshTimestamp(ClientId("alice"))
    assertTrue(alice.lastUpdate != null)
    registry.dispose(ClientId("alice"))
    // dispose clears the timestamp that refreshTimestamp set.
    assertNull(alice.lastUpdate)

    registry.disconnect(ClientId("refused"))
    assertFalse(registry.contains(ClientId("refused")))
    // After disconnect removed the id, unregistering it again throws IllegalStateException.
    assertThrows<IllegalStateException> { registry.unregister(ClientId("refused")) }
    aliceConnection.terminate()
    assertFalse(registry.contains(ClientId("alice")))
  }

  @Test
  fun `polling removes the entries not refreshed within the timeout`() {
    val registry = ClientWireRegistry(lifetime, cleanupEnabled = false, pollingEnabled = true,
                                      timeout = Duration.ofMillis(400), interval = Duration.ofMillis(50))
    val (stale, _) = entry("stale")
    val (fresh, _) = entry("fresh")
    val (neverUpdated, _) = entry("never")
    registry.register(ClientId("stale"), stale)
    registry.register(ClientId("fresh"), fresh)
    registry.register(ClientId("never"), neverUpdated)
    registry.updateTimestamp(stale)
    // Eight rounds of 100 ms give about 800 ms. "fresh" is refreshed every 100 ms, well inside the
    // 400 ms timeout, while "stale" was updated once at the start and passes it. "never" has no
    // timestamp and is expected to stay.
    repeat(8) {
      registry.refreshTimestamp(ClientId("fresh"))
      Thread.sleep(100)
    }
    assertFalse(registry.contains(ClientId("stale")))
    assertTrue(registry.contains(ClientId("fresh")))
    assertTrue(registry.contains(ClientId("never")))
    // With polling on and no timeout or interval given, the constructor must throw.
    assertThrows<IllegalStateException> { ClientWireRegistry(lifetime, cleanupEnabled = false, pollingEnabled = true) }
  }

  @Test
  fun `cleanup removes updated entries over the size limit`() {
    val (big, _) = entry("big")
    val (notUpdated, _) = entry("quiet")
    // A limit one byte below "big"'s totalBytes puts it over. "quiet" is never updated and must
    // stay, so cleanup is expected to consider only updated entries.
    val registry = ClientWireRegistry(lifetime, cleanupEnabled = true, interval = Duration.ofMillis(50),
                                      maxSize = big.info.session.totalBytes - 1)
    registry.register(ClientId("big"), big)
    registry.register(ClientId("quiet"), notUpdated)
    registry.updateTimestamp(big)
    waitUntil { !registry.contains(ClientId("big")) }
    assertTrue(registry.contains(ClientId("quiet")))
  }

  @Test
  fun `registering an id twice fails`() {
    val registry = ClientWireRegistry(lifetime, cleanupEnabled = false)
    val (first, _) = entry("twice")
    val (second, _) = entry("twice")
    registry.register(ClientId("twice"), first)
    // The duplicate fails, and the first entry stays registered.
    assertThrows<IllegalStateException> { registry.register(ClientId("twice"), second) }
    assertEquals(first, registry.findEntry(ClientId("twice")))
  }
}
