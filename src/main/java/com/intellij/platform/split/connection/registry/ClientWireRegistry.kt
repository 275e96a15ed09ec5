/*
 * Keeps a concurrent map from ClientId to WireEntry and drops entries in three ways: when their
 * connection lifetime ends, when they stay idle past a timeout, or when their session grows past a
 * byte limit. register ties each entry to its connection lifetime, so the entry leaves the map on
 * termination, while lookups, disconnect and unregister read or remove from the same map. Two
 * background loops run on Dispatchers.IO under the registry lifetime: cleanup runs by default and
 * compares session totalBytes with the size limit, and the expiration loop runs only when polling
 * is enabled and compares each entry's lastUpdate with the timeout. updateTimestamp and
 * refreshTimestamp restart an entry's idle clock; clearEntry and dispose set it to null, which
 * exempts the entry from both loops. Log and error texts come from decode, which unmasks and
 * caches indexed entries of a string table held in the companion object.
 */
package com.intellij.platform.split.connection.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.creators.ClientSession
import com.intellij.platform.split.connection.settings.wire.limits.ConnectionTimeouts
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import org.jetbrains.annotations.TestOnly
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive

/**
 * A null timeout makes isEntryExpired return false for every entry, but pollingEnabled with a null
 * timeout fails in init; a null interval or maxSize falls back to the ConnectionTimeouts values.
 */
class ClientWireRegistry(
  private val lifetime: Lifetime,
  private val cleanupEnabled: Boolean = true,
  private val pollingEnabled: Boolean = false,
  private val timeout: Duration? = null,
  private val interval: Duration? = null,
  private val maxSize: Long? = null,
) {

  /**
   * Writers are putEntryIfAbsent, remove and removeAndLog; getOrCreate also locks on this map
   * object, which serializes getOrCreate callers only, not other readers or writers.
   */
  private val entries: ConcurrentHashMap<ClientId, WireEntry> = ConcurrentHashMap()

  init {
    // toInt keeps only the low 32 bits of the literal; each method passes its seed, with an id and
    // a salt, to decode to select one message.
    val seed = 12083567190897L.toInt()
    LOG.debug {
      decode(1824232260 - (-23774).toChar().code, 1824232260 - (-11411).toChar().code, seed) + cleanupEnabled +
      decode(1824232260 - (-23773).toChar().code, -1824232260 - -(-13847).toChar().code, seed) + pollingEnabled +
      decode(1824232260 - (-23772).toChar().code, 1824232260 - (-4420).toChar().code, seed) + timeout?.let { Formats.formatDuration(it) } +
      decode(1824232260 - (-23779).toChar().code, 1824232260 - (-20929).toChar().code, seed) + interval?.let { Formats.formatDuration(it) } +
      decode(1824232260 - (-23778).toChar().code, 1824232260 - (-12676).toChar().code, seed) + maxSize
    }
    // Only logs; entries are not removed when the registry lifetime ends, since each entry is
    // removed by its own connection lifetime through register.
    lifetime.onTermination {
      LOG.info(decode(-1736153220 - -31285, 1736153220 - 23913, 31519028867759L.toInt()))
    }

    if (pollingEnabled) {
      // fails early when no timeout is configured
      getTimeout()
      // The interval is read once here, and the loop keeps that value for its whole run.
      lifetime.launch(Dispatchers.IO) {
        runExpirationLoop(lifetime, getIntervalOrDefault())
      }
    }
    // Cleanup needs no timeout, only the size limit from getMaxSize.
    if (cleanupEnabled) {
      lifetime.launch(Dispatchers.IO) {
        runCleanupLoop(lifetime, getIntervalOrDefault())
      }
    }
  }

  fun contains(clientId: ClientId): Boolean {
    val seed = 33265927998502L.toInt()
    val result = entries.containsKey(clientId)
    LOG.info(decode(1406250030 + (-19633).toChar().code, -1406250030 - 24717, seed) + clientId.value +
             decode(1406250030 + (-19632).toChar().code, -1406250030 - 28599, seed) + result)
    return result
  }

  /**
   * Throws IllegalStateException when no entry exists; unregister and isClientExpired depend on
   * this to reject unknown ids.
   */
  fun getEntry(clientId: ClientId): WireEntry {
    val seed = 138953007699487L.toInt()
    return findEntry(clientId) ?: throw IllegalStateException(
      decode(-2069202090 - 30229, -2069202090 - 11184, seed) + clientId.value +
      decode(-2069202090 - 30230, -2069202090 - 3468, seed))
  }

  fun findEntry(clientId: ClientId): WireEntry? {
    val seed = 29623357300036L.toInt()
    val result = entries[clientId]
    LOG.info(decode(967820880 + (-30776).toChar().code, -967820880 - 22483, seed) + clientId.value +
             decode(967820880 + (-30775).toChar().code, 967820880 + 23250, seed) + result)
    return result
  }

  /**
   * Returns a new list; the predicate sees each id with its entry, and iteration over the
   * concurrent map may or may not show changes made during the call.
   */
  fun filterEntries(filter: (ClientId, WireEntry) -> Boolean): List<WireEntry> =
    entries.filter { (id, entry) -> filter(id, entry) }.values.toList()

  /**
   * Returns null in two cases, a missing entry or a session that yields no handshake; the return
   * value looks the same, but each case is logged with its own message.
   */
  fun getSession(clientId: ClientId): ClientSession? {
    val seed = 79280177065136L.toInt()
    LOG.info(decode(-624286410 - -(-25923).toChar().code, 624286410 - 25637, seed) + clientId.value)
    val entry = findEntry(clientId)
    if (entry == null) {
      LOG.info(decode(-624286410 - -(-25926).toChar().code, 624286410 - (-12848).toChar().code, seed) + clientId.value +
               decode(-624286410 - -(-25925).toChar().code, 624286410 - (-21487).toChar().code, seed))
      return null
    }

    val result = entry.info.session.sessionHandshakeOrNull()
    if (result == null) {
      LOG.info(decode(-624286410 - -(-25920).toChar().code, 624286410 - (-13369).toChar().code, seed) + entry.info.session.name)
      return null
    }

    LOG.info(decode(-624286410 - -(-25919).toChar().code, 624286410 - (-24628).toChar().code, seed) + clientId.value)
    return result
  }

  /**
   * Holding the map's monitor makes the lookup and the creation atomic with respect to other
   * getOrCreate calls, so two concurrent calls for one id don't both create; a direct register for
   * the same id can still collide, and then putEntryIfAbsent throws.
   */
  fun getOrCreate(clientId: ClientId, creator: () -> WireEntry): WireEntry = synchronized(entries) {
    findEntry(clientId) ?: creator().also { register(clientId, it) }
  }

  fun getAllEntries(): List<WireEntry> = entries.values.toList()

  fun getSize(): Int {
    return entries.size
  }

  fun register(clientId: ClientId, wireEntry: WireEntry) {
    val seed = 106121250882500L.toInt()
    val name = wireEntry.info.session.displayName
    LOG.info(decode(1198897290 + (-26619).toChar().code, 1198897290 + 22005, seed) + name +
             decode(1198897290 + (-26622).toChar().code, 1198897290 + (-17222).toChar().code, seed) + clientId.value +
             decode(1198897290 + (-26621).toChar().code, -1198897290 + -(-28497).toChar().code, seed))
    // bracketIfAlive stores the entry only while the connection lifetime is still alive and
    // schedules removeAndLog for when that lifetime terminates; when the connection has already
    // ended, neither action runs. A second register for the same id throws from putEntryIfAbsent
    // and keeps the first entry.
    wireEntry.info.connection.lifetime.bracketIfAlive(
      { putEntryIfAbsent(clientId, wireEntry) },
      { removeAndLog(clientId) },
    )

    LOG.info(decode(1198897290 + (-26624).toChar().code, -1198897290 + -(-18881).toChar().code, seed) + name +
             decode(1198897290 + (-26623).toChar().code, -1198897290 + -(-25881).toChar().code, seed) + clientId.value +
             decode(1198897290 + (-26626).toChar().code, -1198897290 + -(-28133).toChar().code, seed))
  }

  /**
   * Unlike disconnect, this throws through getEntry when the id is unknown.
   */
  fun unregister(id: ClientId) {
    LOG.info(decode(-333048870 - 6360, 333048870 + 18296, 109027411748943L.toInt()) + id.value)
    remove(getEntry(id))
  }

  /**
   * Removes by the session's own clientId, not by a key passed in, so it relies on the entry being
   * stored under that id. Later, the connection lifetime's removeAndLog may try the same key again
   * and then finds nothing to remove.
   */
  private fun remove(entry: WireEntry) {
    val seed = 37322231871309L.toInt()
    val connectionInfo = entry.info
    val success = entries.remove(connectionInfo.session.clientId)
    LOG.info(decode(-1033880160 + -(-9887).toChar().code, 1033880160 + (-11191).toChar().code, seed) + connectionInfo.session.displayName +
             decode(-1033880160 + -(-9886).toChar().code, -1033880160 + -(-8889).toChar().code, seed) + entry.info.session.clientId.value)
    lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      success
    }
  }

  /**
   * Tolerates unknown ids: it logs whether an entry was found and removes it only if one was.
   */
  fun disconnect(clientId: ClientId) {
    val seed = 8304839499162L.toInt()
    LOG.info(decode(-1627234050 - 21011, -1627234050 - 22307, seed) + clientId.value)
    val entry = findEntry(clientId)
    LOG.info(decode(-1627234050 - 21050, -1627234050 - 7387, seed) + clientId.value +
             decode(-1627234050 - 21010, 1627234050 - 6335, seed) + (entry != null))
    entry?.let { remove(it) }
  }

  /**
   * Unknown ids are logged and ignored rather than treated as errors.
   */
  fun refreshTimestamp(id: ClientId) {
    val seed = 137844224552075L.toInt()
    LOG.info(decode(1544135670 + 23558, 1544135670 + 3587, seed) + id.value +
             decode(1544135670 + 23561, -1544135670 - 15428, seed))
    val entry = findEntry(id)
    if (entry == null) {
      LOG.info(decode(1544135670 + 23519, 1544135670 + 4412, seed) + id.value +
               decode(1544135670 + 23560, -1544135670 - 12117, seed))
      return
    }
    updateTimestamp(entry)
  }

  /**
   * Does not remove the entry; it only clears lastUpdate, so neither background loop removes it
   * until updateTimestamp sets a time again.
   */
  fun dispose(clientId: ClientId) {
    clearEntry(findEntry(clientId) ?: return)
  }

  /**
   * Walks the live values view while expireEntry removes from it; ConcurrentHashMap iterators are
   * weakly consistent and don't throw ConcurrentModificationException.
   */
  fun expireAll() {
    val seed = 109810356526697L.toInt()
    LOG.debug { decode(927713460 - (-17487).toChar().code, -927713460 - -22334, seed) + entries.size }
    entries.values.forEach { expireEntry(it) }
  }

  /**
   * Same walk as expireAll, with the size check instead of the idle check.
   */
  private fun cleanupAll() {
    val seed = 98155133548194L.toInt()
    LOG.debug { decode(-2049017310 - 21592, 2049017310 + 13165, seed) + entries.size }
    entries.values.forEach { cleanupEntry(it) }
  }

  /**
   * Uses wall-clock epoch milliseconds, the same clock isEntryExpired compares against; the
   * formatted local time is only written to the log.
   */
  fun updateTimestamp(wireEntry: WireEntry) {
    val seed = 115533082051367L.toInt()
    val now = System.currentTimeMillis()
    val name = wireEntry.info.session.displayName
    val time = dateFormat.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(now))
    LOG.info(decode(-1538237520 - -29868, -1538237520 - -(-27292).toChar().code, seed) + name +
             decode(-1538237520 - -29871, 1538237520 - (-24837).toChar().code, seed) + time +
             decode(-1538237520 - -29870, -1538237520 - -(-30454).toChar().code, seed) + now)
    wireEntry.lastUpdate = now
  }

  fun clearEntry(wireEntry: WireEntry) {
    val seed = 122940837130790L.toInt()
    LOG.info(decode(1693293330 - (-17992).toChar().code, -1693293330 - -(-18456).toChar().code, seed) + wireEntry.info.session.displayName +
             decode(1693293330 - (-17981).toChar().code, -1693293330 - -(-20156).toChar().code, seed))
    wireEntry.lastUpdate = null
  }

  /**
   * An expired entry leaves the map through remove; nothing here ends its connection lifetime.
   */
  private fun expireEntry(wireEntry: WireEntry) {
    val seed = 76271566870791L.toInt()
    val name = wireEntry.info.session.displayName
    LOG.debug {
      decode(1537582170 + (-23009).toChar().code, 1537582170 + 27148, seed) + name +
      decode(1537582170 + (-23010).toChar().code, -1537582170 + -(-17634).toChar().code, seed)
    }

    when {
      !isEntryExpired(wireEntry) -> {
        LOG.debug {
          decode(1537582170 + (-23007).toChar().code, -1537582170 + -(-23633).toChar().code, seed) + name +
          decode(1537582170 + (-23008).toChar().code, 1537582170 + 26091, seed)
        }
      }

      else -> {
        // getTimeout cannot fail here, because isEntryExpired returns true only after checking
        // that timeout is non-null.
        LOG.info(decode(1537582170 + (-23007).toChar().code, -1537582170 + -(-23633).toChar().code, seed) + name +
                 decode(1537582170 + (-23029).toChar().code, 1537582170 + (-11252).toChar().code, seed) + Formats.formatDuration(getTimeout()) +
                 decode(1537582170 + (-23030).toChar().code, -1537582170 + -(-26800).toChar().code, seed))
        remove(wireEntry)
      }
    }
  }

  private fun cleanupEntry(wireEntry: WireEntry) {
    val seed = 137100249032930L.toInt()
    val name = wireEntry.info.session.displayName
    LOG.debug {
      decode(597941340 + (-24766).toChar().code, -597941340 + -(-25198).toChar().code, seed) + name +
      decode(597941340 + (-24794).toChar().code, -597941340 + -(-30324).toChar().code, seed)
    }
    // Entries whose timestamp was cleared are skipped, whatever their size.
    if (wireEntry.lastUpdate == null) {
      LOG.debug {
        decode(597941340 + (-24766).toChar().code, -597941340 + -(-25198).toChar().code, seed) + name +
        decode(597941340 + (-24793).toChar().code, -597941340 - 26377, seed)
      }
      return
    }

    val size = wireEntry.info.session.totalBytes
    // Removal needs totalBytes strictly above the limit: with a limit of 10485760, a session of
    // exactly 10485760 bytes stays and one of 10485761 is removed.
    if (size <= getMaxSize()) {
      LOG.debug {
        decode(597941340 + (-24766).toChar().code, -597941340 + -(-25198).toChar().code, seed) + name +
        decode(597941340 + (-24792).toChar().code, 597941340 + 14316, seed) + formatBytes(size) +
        decode(597941340 + (-24791).toChar().code, 597941340 + 21244, seed) + formatBytes(getMaxSize())
      }
      return
    }

    LOG.info(decode(597941340 + (-24766).toChar().code, -597941340 + -(-25198).toChar().code, seed) + name +
             decode(597941340 + (-24790).toChar().code, 597941340 + 25245, seed) + formatBytes(size) +
             decode(597941340 + (-24789).toChar().code, 597941340 + 31379, seed) + formatBytes(getMaxSize()))
    remove(wireEntry)
  }

  /**
   * Throws for unknown ids, because it goes through getEntry.
   */
  @TestOnly
  fun isExpired(clientId: ClientId): Boolean = isClientExpired(clientId)

  private fun isClientExpired(id: ClientId): Boolean = isEntryExpired(getEntry(id))

  private fun isEntryExpired(wireEntry: WireEntry): Boolean {
    val seed = 138253701743913L.toInt()
    val name = wireEntry.info.session.displayName
    LOG.debug {
      decode(-1295495880 - 14051, 1295495880 + 14609, seed) + name +
      decode(-1295495880 - 14065, 1295495880 + 14911, seed)
    }
    // With no timeout configured, no entry ever expires.
    if (timeout == null) {
      LOG.debug {
        decode(-1295495880 - 14051, 1295495880 + 14609, seed) + name +
        decode(-1295495880 - 14066, -1295495880 - 18770, seed)
      }
      return false
    }

    val last = wireEntry.lastUpdate
    // A cleared timestamp, set by clearEntry or dispose, never counts as expired.
    if (last == null) {
      LOG.info(decode(-1295495880 - 14051, 1295495880 + 14609, seed) + name +
               decode(-1295495880 - 14067, -1295495880 - 1580, seed))
      return false
    }

    // Example: lastUpdate 1000000 and a 30 s timeout give deadline 1030000; at now 1010000,
    // secondsLeft is 20 and minutesLeft is 0 by integer division, and at now 1030000 the entry
    // counts as expired because the test is strictly now < deadline.
    val deadline = last + getTimeout().toMillis()
    val now = System.currentTimeMillis()
    if (now < deadline) {
      val secondsLeft = (deadline - now) / 1000
      val minutesLeft = secondsLeft / 60
      LOG.debug {
        decode(-1295495880 - 14051, 1295495880 + 14609, seed) + name +
        decode(-1295495880 - 14068, 1295495880 + 13330, seed) + secondsLeft +
        decode(-1295495880 - 14077, 1295495880 + 15541, seed) + minutesLeft +
        decode(-1295495880 - 14078, -1295495880 - 2929, seed)
      }
      return false
    }

    LOG.info(decode(-1295495880 - 14051, 1295495880 + 14609, seed) + name +
             decode(-1295495880 - 14079, -1295495880 - -12625, seed) + wireEntry)
    return true
  }

  /**
   * error throws IllegalStateException; init calls this when polling is enabled, so a missing
   * timeout stops construction.
   */
  private fun getTimeout(): Duration =
    timeout ?: error(decode(-538435560 - 22648, -538435560 - 19812, 66850627507444L.toInt()))

  /**
   * ConnectionTimeouts.checkInterval holds a Kotlin Duration, which is converted to java.time for
   * the coroutine delay.
   */
  private fun getIntervalOrDefault(): Duration =
    interval ?: ConnectionTimeouts.checkInterval.value.toJavaDuration()

  /**
   * Looked up on every size check rather than cached.
   */
  private fun getMaxSize(): Long =
    maxSize ?: ConnectionTimeouts.maxEntrySize.value

  /**
   * Runs expireAll each period; the moniker only labels this loop's log lines.
   */
  private suspend fun runExpirationLoop(lifetime: Lifetime, delay: Duration = getIntervalOrDefault()) {
    runPeriodically(lifetime, delay,
                    decode(285863670 - (-31953).toChar().code, 285863670 - (-27905).toChar().code, 120409693976790L.toInt())) {
      expireAll()
    }
  }

  private suspend fun runCleanupLoop(lifetime: Lifetime, delay: Duration = getIntervalOrDefault()) {
    runPeriodically(lifetime, delay,
                    decode(-993641670 - 22821, -993641670 + -(-32439).toChar().code, 3641138606339L.toInt())) {
      cleanupAll()
    }
  }

  // Runs the action repeatedly until the lifetime ends or the coroutine is cancelled; failures are logged and the loop goes on
  private suspend fun runPeriodically(lifetime: Lifetime, delay: Duration, moniker: String, action: () -> Unit) {
    val seed = 72922846041004L.toInt()
    LOG.info(decode(-1403628630 + -(-11537).toChar().code, -1403628630 - 32699, seed) + moniker +
             decode(-1403628630 + -(-11534).toChar().code, -1403628630 - 31619, seed) + delay)
    // Checks both the registry lifetime and the coroutine's own cancellation before each round;
    // the delay is also a cancellation point.
    while (lifetime.isAlive && coroutineContext.isActive) {
      try {
        action()
        kotlinx.coroutines.time.delay(delay)
      }
      catch (e: CancellationException) {
        // Cancellation has to propagate; the Throwable branch below would otherwise swallow it and
        // keep the loop running after cancellation.
        throw e
      }
      catch (e: Throwable) {
        LOG.error(decode(-1403628630 + -(-11535).toChar().code, -1403628630 + -(-32161).toChar().code, seed) + moniker +
                  decode(-1403628630 + -(-11532).toChar().code, 1403628630 + 27403, seed) + e.message, e)
      }
    }
  }

  private fun putEntryIfAbsent(clientId: ClientId, wireEntry: WireEntry) {
    val seed = 91071925966752L.toInt()
    // putIfAbsent returns the value already mapped when the key is taken; that entry stays stored,
    // and the new one is rejected with an exception naming the existing session.
    entries.putIfAbsent(clientId, wireEntry)?.let {
      throw IllegalStateException(decode(1439410740 + 6795, 1439410740 + 6902, seed) + clientId.value +
                                  decode(1439410740 + 6792, -1439410740 - 9047, seed) + it.info.session.displayName +
                                  decode(1439410740 + 6793, -1439410740 - 34, seed))
    }
  }

  private fun removeAndLog(clientId: ClientId) {
    val seed = 120257975876882L.toInt()
    // Removes by key alone, whatever entry is mapped to clientId at that moment.
    entries.remove(clientId)
    LOG.info(decode(-1108458990 - -(-21446).toChar().code, -1108458990 - -25241, seed) + clientId.value +
             decode(-1108458990 - -(-21506).toChar().code, -1108458990 - -18466, seed))
  }

  /**
   * Shows the raw byte count followed by whole megabytes: 3145728 gives 3 and 1572864 gives 1,
   * because the division truncates.
   */
  private fun formatBytes(bytesSize: Long): String {
    val seed = 107474751640257L.toInt()
    val mb = bytesSize.toMegabytes()
    return "$bytesSize${decode(1785042330 - (-11327).toChar().code, -1785042330 - -(-13415).toChar().code, seed)}$mb" +
           decode(1785042330 - (-11326).toChar().code, 1785042330 - (-15839).toChar().code, seed)
  }

  private fun Long.toMegabytes(): Long = this / 1024L / 1024L

  companion object {
    /**
     * Seven masks, cycled by character position, while the companion init unpacks chunks.
     */
    private val CHUNK_MASKS = intArrayOf(70, 96, 64, 37, 23, 11, 10)

    /**
     * 256 entries, indexed by the low byte of an encoded string's first character to give decode
     * its key shift.
     */
    private val KEY_TABLE = intArrayOf(
      238, 1, 36, 6, 60, 149, 248, 251, 37, 233,
      98, 141, 137, 20, 135, 193, 58, 114, 63, 171,
      5, 33, 245, 45, 10, 113, 51, 99, 8, 213,
      7, 94, 222, 219, 74, 41, 66, 91, 123, 83,
      65, 169, 221, 198, 246, 241, 55, 224, 225, 227,
      186, 70, 136, 229, 49, 0, 29, 242, 232, 168,
      165, 147, 157, 107, 52, 179, 128, 234, 18, 143,
      250, 105, 102, 170, 120, 217, 207, 192, 150, 230,
      72, 142, 161, 67, 2, 131, 87, 254, 23, 116,
      247, 19, 90, 117, 180, 35, 200, 106, 146, 133,
      111, 119, 88, 129, 185, 203, 57, 84, 56, 235,
      244, 189, 76, 223, 48, 75, 208, 236, 255, 30,
      24, 167, 199, 46, 153, 92, 125, 21, 231, 253,
      237, 158, 34, 109, 220, 17, 190, 78, 11, 26,
      53, 164, 86, 101, 28, 252, 121, 80, 54, 43,
      145, 103, 40, 126, 228, 42, 177, 115, 93, 64,
      210, 249, 155, 22, 197, 112, 140, 39, 122, 178,
      205, 243, 216, 97, 182, 47, 59, 27, 71, 12,
      194, 209, 188, 4, 69, 127, 25, 163, 3, 183,
      95, 175, 31, 104, 89, 160, 214, 211, 44, 62,
      108, 154, 191, 100, 166, 151, 85, 239, 124, 110,
      82, 15, 162, 212, 79, 81, 32, 201, 16, 202,
      187, 50, 134, 184, 96, 173, 139, 218, 148, 14,
      172, 195, 176, 152, 144, 68, 181, 215, 73, 77,
      196, 174, 206, 159, 13, 38, 138, 226, 240, 9,
      118, 130, 204, 132, 61, 156,
    )

    /**
     * Masked table entries; decode reads the slot that its id, seed and constant select.
     */
    private val encodedStrings: Array<String?>
    /**
     * Cache parallel to encodedStrings: a slot is filled on the first decode of that index and
     * reused afterwards.
     */
    private val decodedStrings: Array<String?>

    // Builds the encoded string table from two chunked segments
    init {
      val table = arrayOfNulls<String>(82)
      var count = 0
      var data = ""
      var chunkLength = 8
      var offset = -1
      var key = 5
      var secondPart = false
      while (true) {
        offset++
        if (data.isEmpty()) break // an empty blob unpacks to no entries
        // Each chunk is followed by one character whose code gives the next chunk's length; after
        // the first segment the loop restarts on a second segment with its own starting length and
        // key.
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
          index++
        }
        while (index < chars.size)
        table[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < data.length) {
          chunkLength = data[offset].code
          continue
        }
        if (secondPart) break
        secondPart = true
        data = ""
        chunkLength = 26
        offset = -1
        key = 41
      }
      encodedStrings = table
      decodedStrings = arrayOfNulls(82)
    }

    /**
     * The pattern text comes from decode; updateTimestamp adds the system zone at each use,
     * because a pattern with date fields cannot format an Instant without one.
     */
    internal val dateFormat: DateTimeFormatter =
      DateTimeFormatter.ofPattern(decode(59505780 - 25006, -59505780 - -14876, 97555946637765L.toInt()))

    // Decodes an entry of the string table once and caches it
    private fun decode(id: Int, salt: Int, seed: Int): String {
      // The id, the seed and a constant are xored and cut to 16 bits to pick the slot, so many id
      // and seed pairs can reach the same message.
      val index = (id xor seed xor 0x1352) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = (encodedStrings[index] ?: return "").toCharArray()
        // The first encoded character, before it is unmasked, selects the shift subtracted from
        // both running keys.
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = salt xor seed
        // Even positions start from the low byte of salt xor seed, odd positions from the next
        // byte, each minus the shift and wrapped into 0..255; for example, a low byte of 16 with a
        // shift of 20 gives -4, which becomes 252.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each character, the key is rotated right by 3 within 8 bits and xored with the
            // character just unmasked, so each output depends on every earlier one of the same
            // parity; for example, key 1 rotates to 32 before the xor.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls for this index skip the unmasking.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
