/*
 * Reads frames from a connection's channel and queues them until the coroutine scope stops, the
 * channel closes, a read yields null or an exception ends the loop. Each ending is logged, and
 * some generic failures are passed to the connection's error queue. Afterwards the data channel,
 * the frame channel and the error channel are closed in that order. Every log message text is
 * pulled from an encoded string table in the companion, decoded on first use and cached per slot.
 */
package com.intellij.platform.split.connection.io

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException
import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException

/**
 * Wraps a single connection and runs the read loop for it through `monitor`.
 */
internal class ConnectionMonitor(private val connection: ChannelConnection) {

  /**
   * Suspends only through the caller's scope and returns normally on every handled path, including
   * cancellation.
   */
  suspend fun monitor(scope: CoroutineScope) {
    // Only its low 32 bits are used, because each `decode` call receives `stringKey.toInt()`.
    val stringKey = 20911457450020L
    val log = ChannelConnection.log
    log.info(connection.getName() + decode(-738317310 - -15116, 738317310 + 10497, stringKey.toInt()))
    // The body runs once: every path, whether it finishes normally or through a catch, reaches the
    // final break.
    while (true) {
      try {
        // Checked before each read, so a cancelled scope or a closed channel stops reading without
        // an exception.
        while (scope.isActive && connection.getChannel().isOpen) {
          val frame = connection.readFrame()
          // A null frame ends the loop instead of being queued.
          if (frame != null) {
            connection.enqueueFrame(frame)
            continue
          }
          log.info(connection.getName() + decode(-738317310 - -15117, 738317310 - 10347, stringKey.toInt()))
          break
        }
      }
      catch (e: CancellationException) {
        log.info(connection.getName() + decode(-738317310 - -15114, 738317310 - 8728, stringKey.toInt()))
      }
      catch (e: ClosedByInterruptException) {
        log.info(connection.getName() + decode(-738317310 - -15115, 738317310 - 15761, stringKey.toInt()))
      }
      catch (e: InterruptedException) {
        log.info(connection.getName() + decode(-738317310 - -15112, 738317310 - 59, stringKey.toInt()))
      }
      catch (e: ClosedChannelException) {
        log.info(connection.getName() + decode(-738317310 - -15113, -738317310 - -11503, stringKey.toInt()))
      }
      catch (e: NeedsReadException) {
        log.info(connection.getName() + decode(-738317310 - -15110, 738317310 - 19878, stringKey.toInt()))
      }
      catch (e: Throwable) {
        // False when the message is null or contains the decoded marker text; in that case the
        // error is not queued.
        val shouldLog = e.message != null &&
                        !e.message!!.contains(decode(-738317310 - -15108, -738317310 - 1505, stringKey.toInt()))
        log.info(connection.getName() + decode(-738317310 - -15111, -738317310 - -13012, stringKey.toInt()) + e.message)
        if (!shouldLog) {
          break
        }
        // Only non-IO failures are logged at error level with the stack trace; IO failures get
        // only the info lines.
        if (e !is IOException) {
          log.error(connection.getName() + decode(-738317310 - -15109, -738317310 - 2320, stringKey.toInt()) + e.message, e)
        }
        log.info(connection.getName() + decode(-738317310 - -15106, 738317310 - 18045, stringKey.toInt()) + e.message)
        // Hands the throwable to whatever consumes the connection's error channel.
        connection.enqueueError(e)
      }
      break
    }

    // Each close runs in its own try block with an empty catch, so a failure in one step does not
    // skip the later closes.
    try {
      val name = connection.getName()
      // The hash code and open state are read before closing, so the log shows the channel's state
      // before `close` runs.
      val hashCode = connection.getChannel().hashCode()
      val open = connection.getChannel().isOpen
      log.info(name + decode(-738317310 - -15107, 738317310 - 12139, stringKey.toInt()) + hashCode +
               decode(-738317310 - -15104, 738317310 - 11726, stringKey.toInt()) + open + "")
      connection.getChannel().close()
    }
    catch (e: Throwable) {
    }
    try {
      log.info(connection.getName() + decode(-738317310 - -15105, 738317310 - 11356, stringKey.toInt()))
      connection.getFrameChannel().getChannel().close()
    }
    catch (e: Throwable) {
    }
    try {
      log.info(connection.getName() + decode(-738317310 - -15102, -738317310 - 7176, stringKey.toInt()))
      connection.getErrorChannel().getChannel().close()
    }
    catch (e: Throwable) {
    }
  }

  /**
   * `encodedStrings` is filled once in `init`. `decodedStrings` is a cache of the same size that
   * `decode` fills lazily.
   */
  companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Splits the encrypted blobs into length-prefixed chunks and unmasks each chunk
    init {
      // The table has sixteen slots, and `count` advances once for each chunk that is read.
      val strings = arrayOfNulls<String>(16)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      // The first chunk's length comes from this char code. Each later chunk's length is the char
      // just before it, which `position++` then steps over.
      var chunkLength = '+'.code
      var position = -1
      var blobKey = 30
      var lastBlob = false
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var index = 0
        // a chunk of at most one char gets its first char unmasked before the length check
        if (chars.size <= 1) {
          chars[index] = (chars[index].code xor (blobKey xor chunkMask(index % 7))).toChar()
          index++
        }
        while (index < chars.size) {
          // Each char is XORed with the blob key combined with a mask that repeats every seven
          // positions.
          chars[index] = (chars[index].code xor (blobKey xor chunkMask(index % 7))).toChar()
          index++
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }
        // Two blobs are read: after the first one runs out, the state is reset for a second blob
        // with its own key and first length.
        if (lastBlob) {
          break
        }
        blob = ""
        blobLength = blob.length
        chunkLength = '3'.code
        position = -1
        blobKey = 1
        lastBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(16)
    }

    /**
     * Called only with `index % 7`, so slots 0 to 6 are used and slot 6 takes the `else` value.
     */
    private fun chunkMask(slot: Int): Int = when (slot) {
      0 -> 62
      1 -> 113
      2 -> 72
      3 -> 96
      4 -> 77
      5 -> 8
      else -> 11
    }

    /**
     * Has 256 entries, indexed by the low byte of an entry's first char. The value found is
     * subtracted from both stream keys.
     */
    private val decodeTable = intArrayOf(
      0x99, 0x65, 0x8c, 0xe3, 0x41, 0x68, 0x1a, 0xde,
      0xd3, 0x5b, 0xab, 0xa6, 0x5a, 0x4b, 0xeb, 0xb5,
      0x2f, 0x64, 0xea, 0x71, 0xaa, 0x2c, 0xcd, 0x34,
      0xd5, 0x73, 0xfb, 0x28, 0x49, 0xfd, 0xb0, 0x4c,
      0x58, 0xa8, 0x82, 0x88, 0xcc, 0x31, 0xdf, 0xa2,
      0x9b, 0x3c, 0x78, 0x3f, 0xff, 0xfa, 0xc8, 0x67,
      0x40, 0x7c, 0x44, 0x8d, 0x77, 0xc4, 0x1e, 0x79,
      0x61, 0x76, 0x51, 0x94, 0x89, 0x3d, 0xb2, 0x8a,
      0x23, 0xc7, 0xa1, 0xaf, 0xb7, 0x4e, 0x3e, 0x35,
      0x2e, 0x19, 0x5e, 0x5c, 0xcb, 0x26, 0xf5, 0x21,
      0xd9, 0xd2, 0xf6, 0xd1, 0x1f, 0x87, 0x47, 0x52,
      0x0c, 0x98, 0x75, 0xa9, 0x56, 0x32, 0xe0, 0x53,
      0x91, 0xe6, 0x8b, 0x48, 0xbb, 0xf4, 0x45, 0x8e,
      0xe1, 0xae, 0x7d, 0x04, 0x1b, 0x74, 0x9f, 0x0d,
      0x3a, 0x25, 0xa3, 0xf3, 0x7e, 0xd0, 0xfc, 0xbc,
      0xa5, 0xee, 0x37, 0x9d, 0x16, 0xe4, 0xdc, 0xd4,
      0x15, 0x5f, 0x00, 0xa7, 0xb4, 0xc2, 0xb9, 0x95,
      0x93, 0xbd, 0xb6, 0x33, 0xc9, 0x43, 0x22, 0x24,
      0xf2, 0x02, 0x86, 0x2a, 0x03, 0xce, 0x80, 0x92,
      0x66, 0xdb, 0x08, 0x29, 0x0b, 0x14, 0xad, 0xc3,
      0xed, 0xf1, 0x62, 0x18, 0x09, 0xac, 0xb1, 0x7a,
      0x55, 0x81, 0x6e, 0x54, 0x3b, 0xca, 0x07, 0x70,
      0x72, 0x85, 0xe7, 0x27, 0x4f, 0xc5, 0xf7, 0x2b,
      0xe9, 0x9a, 0x12, 0x42, 0xec, 0x38, 0x90, 0x05,
      0xe5, 0xa0, 0x10, 0xdd, 0x6d, 0xb3, 0xf8, 0x6c,
      0xd6, 0xc6, 0x46, 0x30, 0xef, 0x8f, 0x63, 0x9e,
      0x97, 0x0f, 0xf0, 0x96, 0xb8, 0x60, 0xa4, 0x1d,
      0xc0, 0x6b, 0x13, 0x17, 0xbe, 0x20, 0x57, 0xe8,
      0x2d, 0x83, 0x7f, 0x50, 0xda, 0xc1, 0xf9, 0x5d,
      0x7b, 0x9c, 0x59, 0xba, 0xbf, 0x4d, 0xe2, 0x4a,
      0xd8, 0xfe, 0x36, 0x0a, 0x1c, 0x06, 0x39, 0x84,
      0x0e, 0x69, 0xcf, 0x11, 0x01, 0x6a, 0x6f, 0xd7
    )

    // Decrypts (and caches) the string table entry selected by the given keys
    private fun decode(slotKey: Int, seed: Int, key: Int): String {
      // Masked to 16 bits, but only results from 0 to 15 fit the sixteen-entry arrays.
      val slot = (slotKey xor key xor 0x5f2a) and 0xFFFF
      val decSt = decodedStrings[slot]
      if (decSt == null) {
        // The slot must have been filled by `init`, otherwise `!!` throws.
        val chars = encodedStrings[slot]!!.toCharArray()

        val offset = decodeTable[chars[0].code and 0xFF]

        var m = 0
        var n = 0
        run {
          // The low byte goes to `m` and the next byte to `n`; for example, st = 0x1234 gives m =
          // 0x34 and n = 0x12.
          val st = seed xor key
          m = st and 0xFF
          n = st shr 8 and 0xFF
        }
        // Computed modulo 256. For example, m = 0x10 and offset = 0x20 gives -16, which wraps to
        // 240.
        var a = m - offset
        if (a < 0) a += 256
        var b = n - offset
        if (b < 0) b += 256
        // Even positions use key `a` and odd positions use key `b`. After each char, its key is
        // rotated right by three bits within eight bits and XORed with the decoded char. For
        // example, a = 0x01 rotates to 0x20, and XOR with 0x41 gives 0x61.
        for (v in chars.indices) {
          val k = chars[v]
          if (v and 0x01 == 0) {
            chars[v] = (k.code xor a).toChar()
            a = (a shr 3 or (a shl 5)) xor chars[v].code and 0xFF
          }
          else {
            chars[v] = (k.code xor b).toChar()
            b = (b shr 3 or (b shl 5)) xor chars[v].code and 0xFF
          }
        }
        // Later calls for the same slot return this cached string without decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
