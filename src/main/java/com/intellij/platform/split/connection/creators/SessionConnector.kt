/*
 * Tries to open one client session through a single transport creator and, if it succeeds, offers
 * that session as the result of a shared future. connectSession opens a lifetime nested in the
 * parent, asks the creator to connect in it, then registers and builds the transport through the
 * registry before completing the future. Every exit that leaves the future without this session
 * (no session, transport failure, future already completed, exception) calls
 * TransportCreatorRegistry.onCreatorComplete with the same shared counter, future and lifetime.
 * The companion keeps a lazily filled, cached table of log message texts.
 */
package com.intellij.platform.split.connection.creators

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

// @formatter:off
internal class SessionConnector(
  private val parentLifetime: LifetimeDefinition,
  private val creator: TransportCreator,
  private val sessionName: String,
  private val attemptIndex: Int,
  private val registry: TransportCreatorRegistry,
  private val resultFuture: CompletableFuture<ClientSession?>,
  private val pendingCounter: AtomicInteger,
  private val debugTag: String
) {
  /**
   * Assigned at the start of connectSession; reading it earlier throws, as with any unset lateinit
   * property.
   */
  private lateinit var pendingLifetime: LifetimeDefinition
  /**
   * A mutable property, so the code below re-reads it with !! instead of relying on a smart cast.
   */
  private var session: ClientSession? = null

  suspend fun connectSession() {
    if (LOG.isDebugEnabled) {
      LOG.debug(sessionName + decode(359656080 + 1857, -359656080 - -12308, STRING_KEY.toInt()))
    }
    // The creator connects inside this child lifetime, so ending the parent also ends the pending
    // attempt.
    pendingLifetime = parentLifetime.createNested()
    // the exit without a session logs its own closing message instead of the common one
    var noSession = false
    try {
      if (LOG.isDebugEnabled) {
        LOG.debug(sessionName + decode(359656080 + 1856, 359656080 - 26051, STRING_KEY.toInt()) + creator.name)
      }
      session = creator.connect(pendingLifetime)
      LOG.info(sessionName + decode(359656080 + 1859, 359656080 - 22867, STRING_KEY.toInt()) + session?.name)
      // A null result is not an error: the attempt is reported as finished and the finally block
      // logs its own closing message.
      if (session == null) {
        if (LOG.isDebugEnabled) {
          LOG.debug(sessionName + decode(359656080 + 1858, -359656080 - -6879, STRING_KEY.toInt()))
        }
        TransportCreatorRegistry.onCreatorComplete(
          pendingCounter, registry, resultFuture, debugTag, attemptIndex, sessionName, creator, pendingLifetime,
        )
        noSession = true
        return
      }
      session!!.setAttemptIndex(attemptIndex)
      registry.attachTransportFor(sessionName, session!!)

      // attachTransportFor runs before createTransportFor; a false result reports the attempt as
      // finished without completing the future.
      val success = registry.createTransportFor(sessionName, session!!)
      if (!success) {
        LOG.info(sessionName + decode(359656080 + 1860, 359656080 - 6620, STRING_KEY.toInt()) + session!!.name
                 + decode(359656080 + 1863, 359656080 - 16116, STRING_KEY.toInt()))
        TransportCreatorRegistry.onCreatorComplete(
          pendingCounter, registry, resultFuture, debugTag, attemptIndex, sessionName, creator, pendingLifetime,
        )
        return
      }

      LOG.info(sessionName + decode(359656080 + 1865, 359656080 - 457, STRING_KEY.toInt()) + session!!.name
               + decode(359656080 + 1864, 359656080 - 5903, STRING_KEY.toInt()))
      // complete returns false when the future already holds a value, so only one session can
      // become the result.
      val completed = resultFuture.complete(session)
      if (LOG.isDebugEnabled) {
        LOG.debug(sessionName + decode(359656080 + 1867, 359656080 - 7615, STRING_KEY.toInt()) + session!!.name
                  + decode(359656080 + 1866, -359656080 - 4857, STRING_KEY.toInt()) + completed)
      }
      // This session lost to an earlier result, so its own lifetime is terminated before the
      // attempt is reported as finished.
      if (!completed) {
        LOG.warn(sessionName + decode(359656080 + 1869, -359656080 - -19433, STRING_KEY.toInt()) + session!!.name
                 + decode(359656080 + 1868, 359656080 - 2823, STRING_KEY.toInt()))
        session!!.lifetime.terminate()
        TransportCreatorRegistry.onCreatorComplete(
          pendingCounter, registry, resultFuture, debugTag, attemptIndex, sessionName, creator, pendingLifetime,
        )
        return
      }
      LOG.info(sessionName + decode(359656080 + 1871, -359656080 - -10516, STRING_KEY.toInt()) + session!!.name)
    }
    catch (e: Throwable) {
      // Any Throwable from the steps above, including from the registry calls, ends up here and is
      // reported like the other failed exits.
      LOG.debug(sessionName + decode(359656080 + 1870, -359656080 - -6091, STRING_KEY.toInt()) + creator.name
                + decode(359656080 + 1841, -359656080 - -25419, STRING_KEY.toInt()) + e.message, e)
      TransportCreatorRegistry.onCreatorComplete(
        pendingCounter, registry, resultFuture, debugTag, attemptIndex, sessionName, creator, pendingLifetime,
      )
    }
    finally {
      // Runs on every exit; the flag only chooses which of two debug messages is logged.
      if (noSession) {
        if (LOG.isDebugEnabled) {
          LOG.debug(sessionName + decode(359656080 + 1861, -359656080 - -3314, STRING_KEY.toInt()))
        }
      }
      else {
        if (LOG.isDebugEnabled) {
          LOG.debug(sessionName + decode(359656080 + 1862, -359656080 - -8209, STRING_KEY.toInt()))
        }
      }
    }
  }

  companion object {
    /**
     * Only its low 32 bits reach decode, through toInt().
     */
    private const val STRING_KEY = 68508663700284L

    // per-position mask used while unpacking the string table
    private val CHUNK_MASK = intArrayOf(83, 29, 45, 71, 55, 75, 72)

    // initial offset for a string, chosen by the low byte of its first character
    private val SEED_TABLE = intArrayOf(
      60, 187, 25, 96, 122, 158, 178, 145, 120, 33,
      141, 129, 170, 200, 112, 203, 175, 212, 102, 153,
      248, 246, 143, 208, 144, 202, 255, 211, 66, 148,
      233, 32, 67, 56, 133, 121, 130, 50, 157, 230,
      252, 239, 199, 89, 156, 81, 236, 165, 41, 205,
      48, 11, 117, 108, 119, 224, 77, 177, 91, 210,
      213, 95, 166, 85, 204, 197, 136, 84, 52, 237,
      34, 131, 245, 244, 9, 100, 140, 238, 155, 220,
      68, 168, 37, 94, 192, 105, 196, 82, 58, 23,
      62, 216, 75, 86, 254, 147, 97, 80, 88, 126,
      184, 28, 35, 189, 137, 229, 20, 70, 103, 167,
      173, 183, 7, 249, 3, 78, 125, 240, 227, 69,
      29, 27, 169, 164, 195, 24, 92, 98, 135, 10,
      161, 198, 2, 12, 40, 149, 73, 47, 142, 22,
      8, 160, 63, 191, 243, 128, 172, 218, 109, 219,
      234, 132, 162, 163, 6, 51, 124, 36, 65, 72,
      14, 221, 186, 115, 193, 127, 114, 83, 87, 49,
      54, 188, 151, 231, 217, 57, 139, 74, 38, 4,
      99, 138, 107, 90, 45, 39, 5, 201, 59, 171,
      250, 223, 18, 134, 152, 55, 21, 150, 101, 93,
      111, 123, 251, 253, 247, 15, 76, 207, 225, 181,
      19, 174, 43, 113, 26, 194, 214, 176, 42, 71,
      110, 31, 44, 206, 13, 53, 61, 79, 16, 179,
      242, 159, 154, 30, 228, 190, 116, 46, 226, 104,
      1, 241, 118, 146, 180, 232, 182, 209, 235, 106,
      185, 215, 64, 0, 222, 17,
    )

    /**
     * Both arrays have 18 slots; decode must map each index it is given to a slot in 0..17.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(18)
      var count = 0
      // The second unpack starts at the count the first returned, so its entries follow the first
      // ones in the table.
      count = unpack("", 21, 15, strings, count)
      unpack("", 25, 7, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(18)
    }

    // Splits a packed blob into length-prefixed chunks (the first length is given) and unmasks each one.
    private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        // The do-while touches chars[0] before checking the size, so a chunk of length 0 would
        // throw.
        val chars = packed.substring(offset, offset + length).toCharArray()
        var j = 0
        do {
          chars[j] = (chars[j].code xor (key xor CHUNK_MASK[j % 7])).toChar()
          j++
        } while (j < chars.size)
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) return count
        // The character right after a chunk holds the length of the next chunk; the loop stops
        // once the offset reaches the end.
        length = packed[offset].code
        offset++
      }
    }

    // Decodes a table entry once and caches the result.
    private fun decode(index: Int, seed: Int, key: Int): String {
      // The slot is index xor key xor a constant, cut to 16 bits.
      val slot = (index xor key xor 0xffffaaed.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // SEED_TABLE has 256 entries and the index is masked to 0..255, so this lookup always
        // stays in range.
        val offset = SEED_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // Subtracting with a wrap to 0..255: for example, a byte of 10 with an offset of 20 gives
        // -10, then 246.
        var even = (mixed and 0xff) - offset
        if (even < 0) even += 256
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0) odd += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor even).toChar()
            // The mask rotates the byte right by 3 before mixing in the decoded character; for
            // example, 1 becomes 32.
            even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The result is cached, so later calls with the same slot skip the work and return the
        // stored string.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
