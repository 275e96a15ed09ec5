/*
 * Implements a byte channel whose reads go straight to the wrapped channel, while writes are
 * queued and written later by a dedicated daemon thread. The write method queues a buffer and
 * returns its length at once. The flush thread polls the queue, drains everything that has built
 * up, and issues gathering writes until every drained buffer is empty. A write error closes the
 * channel, and some errors are stored in failure, which stops the flush loop and makes later
 * writes rethrow that error. When lifetime terminates, a pooled task waits briefly for the
 * flusher, interrupts it and waits again.
 */
package com.intellij.platform.split.connection.io

import com.intellij.platform.split.connection.lifecycle.Connection
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import tlschannel.NeedsWriteException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * [ByteChannel] whose writes are queued and written to [channel] by a separate flushing thread.
 */
internal class BufferedChannel<T>(private val lifetime: Lifetime, private val baseName: String, private val channel: T, private val pollTimeout: Duration) : Connection, ByteChannel where T : ByteChannel, T : GatheringByteChannel {
  /**
   * Every log message in this class starts with this name, which is a decoded prefix followed by
   * baseName.
   */
  override val name: String = decodeString(267853947, -267859746, 117857929702561L.toInt()) + baseName
  /**
   * With no capacity given, the queue holds up to Int.MAX_VALUE elements, so put in write in
   * practice does not wait for the flusher.
   */
  private val queue: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Holds the first recorded write error and is never cleared. Once it is set, flushLoop stops and
   * every later write throws it.
   */
  private val failure = AtomicReference<Throwable?>()

  init {
    // The thread starts at construction, so flushing runs for the object's whole life. As a
    // daemon, it does not keep the JVM running.
    val flushThread = thread(
      isDaemon = true,
      name = decodeString(267853948, -267876744, 117857929702561L.toInt()) + baseName,
      priority = Thread.MAX_PRIORITY
    ) { flushLoop() }

    // Stopping the flusher is tied to lifetime termination, not to close. Closing the channel
    // alone leaves the loop polling.
    lifetime.onTerminationIfAlive {
      scheduleFlush(flushThread)
    }
  }

  override fun isOpen(): Boolean {
    return channel.isOpen
  }

  override fun close() {
    val log = LoggerFactory.getLogger()
    if (log.isTraceEnabled) {
      log.trace(name + decodeString(1832584539, -1832599780, 84510238869892L.toInt()))
    }
    channel.close()
  }

  /**
   * Reads skip the queue and run on the caller's thread.
   */
  override fun read(dst: ByteBuffer): Int = channel.read(dst)

  /**
   * The returned count means the bytes were queued, not written. A later failure reaches the
   * caller only as the exception thrown by a following write.
   */
  override fun write(src: ByteBuffer): Int {
    val seed = 137281442839508L.toInt()
    // A closed channel or dead lifetime is checked before any recorded failure, so it wins when
    // both apply.
    if (!isOpen() || lifetime.isNotAlive) {
      val log = LoggerFactory.getLogger()
      if (log.isTraceEnabled) {
        log.trace(name + decodeString(-1403128060, 1403157986, seed) +
                  isOpen() + decodeString(-1403128057, 1403132436, seed) + lifetime.isAlive)
      }
      throw ClosedChannelException()
    }
    failure.get()?.let {
      val log = LoggerFactory.getLogger()
      if (log.isTraceEnabled) {
        log.trace(name + decodeString(-1403128058, 1403128966, seed))
      }
      throw it
    }
    val size = src.remaining()
    // A buffer with nothing remaining queues nothing and reports 0.
    if (size <= 0) return 0
    // The size is read before this step, so the returned count matches the bytes that were queued.
    val buffer = src.copyRemaining()
    queue.put(ByteBuffer.wrap(buffer))
    val log = LoggerFactory.getLogger()
    if (log.isTraceEnabled) {
      log.trace(name + decodeString(-1403128063, -1403127321, seed) +
                size + decodeString(-1403128064, 1403152318, seed))
    }
    return size
  }

  /**
   * The buffer that poll already removed goes first to keep write order. For example, if poll
   * returned A while B and C wait in the queue, the list is A, B, C and they go out as one
   * gathering write.
   */
  private fun drainAndWrite(firstElement: ByteBuffer? = null) {
    val seed = 130497987614421L.toInt()
    val buffers = mutableListOf<ByteBuffer>()
    if (firstElement != null) buffers.add(firstElement)
    queue.drainTo(buffers)
    if (buffers.isEmpty()) return
    try {
      val arrayBuffer = buffers.toTypedArray()
      val log = LoggerFactory.getLogger()
      if (log.isTraceEnabled) {
        log.trace(name + decodeString(298686978, -298713040, seed) +
                  buffers.sumOf { it.remaining() } + decodeString(298686979, 298692151, seed))
      }
      // A gathering write may be partial. The array holds the same buffer objects as the list, so
      // hasRemaining shows progress, and the loop repeats until every buffer is empty.
      while (buffers.any(ByteBuffer::hasRemaining)) {
        channel.write(arrayBuffer)
      }
    }
    catch (t: ClosedByInterruptException) {
      handleWriteFailure(t, buffers)
    }
    catch (t: InterruptedException) {
      handleWriteFailure(t, buffers)
    }
    catch (t: ClosedChannelException) {
      handleWriteFailure(t, buffers)
    }
    catch (t: NeedsWriteException) {
      handleWriteFailure(t, buffers)
    }
    catch (t: Throwable) {
      // Only this branch can record a failure, which ends flushLoop and makes write rethrow.
      recordFailure(t)
      handleWriteFailure(t, buffers)
    }
  }

  /**
   * The shutdown runs on the application executor, so the thread that terminates the lifetime does
   * not block in the joins inside interruptFlusher.
   */
  private fun scheduleFlush(flushThread: Thread) {
    val log = LoggerFactory.getLogger()
    if (log.isTraceEnabled) {
      log.trace(name + decodeString(1162135625, -1162138925, 74722678883456L.toInt()))
    }
    AppExecutorUtil.getAppExecutorService().execute {
      interruptFlusher(flushThread)
    }
  }

  /**
   * The drained buffers are not put back in the queue. Any bytes still remaining are only reported
   * in the log, and then the channel is closed if it is still open.
   */
  private fun handleWriteFailure(t: Throwable, buffers: List<ByteBuffer>) {
    val seed = 39510357920895L.toInt()
    LoggerFactory.getLogger().warn(name + decodeString(-953761609, -953775972, seed), t)
    if (buffers.any(ByteBuffer::hasRemaining)) {
      LoggerFactory.getLogger().warn(name + decodeString(-953761612, 953749640, seed))
    }
    if (isOpen()) {
      LoggerFactory.getLogger().info(name + decodeString(-953761611, -953775505, seed))
      close()
    }
  }

  /**
   * An error whose message contains the decoded text is only logged together with the open state.
   * Every other error is stored and stops the flush loop.
   */
  private fun recordFailure(t: Throwable) {
    val seed = 87525843597935L.toInt()
    if (t.message?.contains(decodeString(1294956194, 1294935482, seed), ignoreCase = true) == true) {
      LoggerFactory.getLogger().warn(name + decodeString(1294956195, -1294950571, seed) + isOpen())
    }
    else {
      LoggerFactory.getLogger().warn(name + decodeString(1294956192, 1294931019, seed), t)
      failure.set(t)
    }
  }

  private fun flushLoop() {
    val seed = 85892879885955L.toInt()
    LoggerFactory.getLogger().debug(decodeString(-2123912627, 2123919994, seed) + baseName +
                                    decodeString(-2123912638, -2123909730, seed))
    try {
      // The loop runs until a failure is recorded or the thread is interrupted.
      while (failure.get() == null && !Thread.currentThread().isInterrupted) {
        val waitLog = LoggerFactory.getLogger()
        if (waitLog.isTraceEnabled) {
          waitLog.trace(name + decodeString(-2123912637, -2123907327, seed))
        }
        // This waits up to pollTimeout and returns null on timeout, for example after 100 ms with
        // a 100 ms timeout. drainAndWrite still picks up anything that arrived and returns at once
        // if nothing did.
        val firstElement = queue.poll(pollTimeout.toLong(DurationUnit.MILLISECONDS), TimeUnit.MILLISECONDS)
        val sizeLog = LoggerFactory.getLogger()
        if (sizeLog.isTraceEnabled) {
          sizeLog.trace(name + decodeString(-2123912640, -2123914214, seed) + queue.size)
        }
        drainAndWrite(firstElement)
        // keep writing while more data arrives and no failure was recorded
        while (!queue.isEmpty() && failure.get() == null) {
          drainAndWrite()
        }
      }
    }
    catch (e: InterruptedException) {
      val log = LoggerFactory.getLogger()
      if (log.isDebugEnabled) {
        log.debug(name + decodeString(-2123912639, 2123900188, seed))
      }
    }
    catch (e: Throwable) {
      LoggerFactory.getLogger().error(name + decodeString(-2123912634, -2123896767, seed) + e.message, e)
    }

    val log = LoggerFactory.getLogger()
    if (log.isDebugEnabled) {
      log.debug(name + decodeString(-2123912633, -2123902921, seed))
    }
  }

  /**
   * During the first 500 ms the loop keeps flushing queued data. It is then interrupted and given
   * another 500 ms, so the call takes about a second at most. Buffers still queued after the
   * interrupt are not written.
   */
  private fun interruptFlusher(flushThread: Thread) {
    val seed = 53766490774579L.toInt()
    val defaultErrorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
    try {
      flushThread.join(500)
      flushThread.interrupt()
      flushThread.join(500)
      if (flushThread.isAlive) {
        LoggerFactory.getLogger().warn(name + decodeString(-2090151692, -2090150209, seed))
      }
    }
    catch (e: Throwable) {
      defaultErrorLogger.error(decodeString(-2090151691, -2090159211, seed) + (e.javaClass.name + " " + e.message), e)
    }
  }

  @Suppress("SpellCheckingInspection")
  companion object {
    /**
     * unpack picks one of these seven masks per character, cycling through them by position.
     */
    private val blobMasks = intArrayOf(106, 13, 45, 73, 76, 54, 42)
    /**
     * Both arrays share indices: slot i of decodedStrings caches the decoded form of slot i here.
     */
    private val encodedStrings = arrayOfNulls<String>(32)
    private val decodedStrings = arrayOfNulls<String>(32)
    private val caseTable = intArrayOf(207, 229,  87,  22,  36,  70,  98, 105, 163, 101, 250,  64, 132, 188, 69,  67,
                                        35,   5,  56,  57, 141, 136, 211,  88,  73, 222, 152, 158,  58, 253, 165, 156,
                                       174, 111, 131, 149, 252,  47,  43,  75, 196,  29, 226, 146,  82, 182,  11, 208,
                                       210, 206, 123, 189, 231, 205, 225, 102, 114,  59, 181, 151,  50, 124, 246,  52,
                                       183, 120,  25,  45,  38, 216, 110,  30, 148, 135,  53, 240, 214,  21,  80,  37,
                                       172,   3, 249,  31, 144, 199, 219, 157, 139,  99,   9, 142, 164,  46, 23,  159,
                                       121, 217,  95, 122, 109,   8, 117, 140,  28, 209,  51, 230,  76,   7, 118, 198,
                                       192, 160, 170, 224,  54,  48,  14, 254, 179, 184,  94, 247,   1, 204, 238,  85,
                                       221, 235,  33,  55, 187, 107, 191, 162,  60, 115, 145,  92, 193, 137,  66, 223,
                                       176,   4,  41,  91,  15,  19, 113, 248, 167, 128,  44, 242, 232, 200, 251,  20,
                                        81, 233, 245, 190, 220, 180, 103, 154,  17,  42, 106,  65,  74, 147, 119,  61,
                                        63, 150,  90, 155, 178,  34,  79,  89, 108, 175, 138,   6,  86, 177,   2,  83,
                                       112,   0, 215,  77, 195, 202,  72, 186,  10, 241,  32, 201,  12, 255, 173,  39,
                                       218, 168, 213, 127,  68, 239,  93, 134, 171,  40, 129, 153, 116, 197,  16, 244,
                                        96, 133,  26, 203, 194, 228,  13,  62, 104, 143, 166,  78,  71, 236, 243,  49,
                                        24, 237, 234, 185, 227, 130, 126, 125,  27, 169,  18, 212, 100, 97,  161)

    /**
     * The second pass starts at the slot count returned by the first, so the two passes fill
     * consecutive slots.
     */
    init {
      val count = unpack("", 8, 96, 0)
      unpack("", 55, 43, count)
    }

    /**
     * Splits a blob of length-prefixed chunks into [encodedStrings] starting at [start],
     * unmasking every chunk with [key]. Returns the next free slot.
     */
    private fun unpack(blob: String, firstLength: Int, key: Int, start: Int): Int {
      // The first chunk's length is firstLength. After each chunk, the next character's code gives
      // the next chunk's length. For example, with firstLength 3, characters 0 to 2 form chunk
      // one, character 3 holds n, and chunk two spans characters 4 to 3+n.
      var count = start
      var length = firstLength
      var offset = 0
      if (blob.isEmpty()) return count // an empty blob unpacks to no entries
      while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (position in chars.indices) {
          chars[position] = (chars[position].code xor (key xor blobMasks[position % 7])).toChar()
        }
        encodedStrings[count++] = chars.concatToString().intern()
        offset += length
        if (offset >= blob.length) return count
        length = blob[offset].code
        offset++
      }
    }

    /** Decodes and caches one of the strings unpacked into [encodedStrings]. */
    private fun decodeString(selector: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of the mix are kept. The result must be below 32, or the array access
      // throws.
      val index = (selector xor seed xor 0xFFFF8CD9.toInt()) and 0xFFFF
      if (decodedStrings[index] == null) {
        val chars = (encodedStrings[index] ?: return "").toCharArray()
        // The table is indexed by the low byte of the first encoded character.
        val shift = caseTable.getOrElse(chars[0].code and 0xFF) { 84 }
        val mixed = key xor seed
        // Even and odd positions use separate keys, taken from the low and second bytes of key xor
        // seed, minus shift, and wrapped into 0 to 255. For example, a low byte of 16 with a shift
        // of 20 gives 252.
        var evenKey = (mixed and 0xFF) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xFFFF) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Each key is rotated right by 3 within 8 bits and then mixed with the character just
            // decoded. For example, a key of 0x01 rotates to 0x20. Each character therefore
            // depends on the earlier decoded characters of the same parity, so decoding must run
            // in order.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xFF
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xFF
          }
        }

        // Once cached, later calls with the same index return without decoding again.
        decodedStrings[index] = chars.concatToString().intern()
      }

      return decodedStrings[index]!!
    }
  }
}
