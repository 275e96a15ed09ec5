/*
 * Frames messages over a ByteChannel, each sent as a 4-byte length followed by the payload.
 * writeFrame builds and writes one packet. start launches a reader coroutine on the lifetime that
 * reads frames one by one into an unlimited frame channel, and queues any read failure in a
 * separate error channel. receiveFrame takes frames from that channel directly; once subscribe is
 * first called, a forwarding coroutine also drains it into a shared flow that every subscriber's
 * collector watches, and errors follow the same path. start must precede receiveFrame, and close
 * shuts the byte channel and both queues.
 */
package com.intellij.platform.split.connection.io

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.impl.io.frame.ChannelException
import com.intellij.platform.split.connection.impl.io.frame.ConnectionFrame
import com.intellij.platform.split.connection.impl.io.frame.ErrorFrame
import com.intellij.platform.split.connection.impl.io.frame.Frame
import com.intellij.platform.split.connection.impl.io.frame.FrameFactory
import com.intellij.platform.split.connection.lifecycle.Connection
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The lifetime scopes every coroutine launched here (reader, collectors, forwarders), so ending it
 * cancels them; the byte channel is closed by close().
 */
internal class ChannelConnection(
  private val lifetime: Lifetime,
  name: String,
  private val channel: ByteChannel,
) : Transport2, Connection {
  /**
   * Prefixes the given name with a looked-up string; the result starts every log message of this
   * instance.
   */
  override val name: String = decodeString(-95418960 - -637, -95418960 - 1407, 99406922674123L.toInt()) + name

  /**
   * MutableSharedFlow() has no replay and no buffer, so emit waits until current collectors take
   * the entry, and an entry emitted while nobody collects reaches nobody.
   */
  private val frameFlow = SharedFlowWrapper<Frame>(
    decodeString(-95418960 - -634, 95418960 - 17556, 99406922674123L.toInt()),
    MutableSharedFlow()
  )
  /**
   * With unlimited capacity send never waits for space, so the reader is never held up by slow
   * consumers; unread frames stay in memory.
   */
  private val frameChannel: ChannelWrapper<Frame> = ChannelWrapper(
    decodeString(-95418960 - -635, -95418960 - -16923, 99406922674123L.toInt()),
    Channel(
      capacity = Channel.Factory.UNLIMITED
    )
  )
  private val errorFlow = SharedFlowWrapper<Throwable>(
    decodeString(-95418960 - -632, 95418960 - 18378, 99406922674123L.toInt()),
    MutableSharedFlow()
  )
  private val errorChannel: ChannelWrapper<Throwable> = ChannelWrapper(
    decodeString(-95418960 - -633, 95418960 - 18485, 99406922674123L.toInt()),
    Channel(
      capacity = Channel.Factory.UNLIMITED
    )
  )
  /**
   * close and start use compareAndSet on these flags, so each one acts only on its first call.
   */
  private val closed = AtomicBoolean(false)
  private val started = AtomicBoolean(false)
  // Queued entries move to the shared flows from the first subscriber on; until then frames wait for receiveFrame
  private val framesForwarded = AtomicBoolean(false)
  private val errorsForwarded = AtomicBoolean(false)

  init {
    // Runs when the queue is closed; e is null for a plain close() and the cause otherwise.
    frameChannel.channel.invokeOnClose { e ->
      LOG.debug { this.name + decodeString(423880380 + 11764, 423880380 + 23123, 571654566768L.toInt()) + e }
    }

    errorChannel.channel.invokeOnClose { e ->
      LOG.debug {
        this.name + decodeString(567533100 + 23975, -567533100 + -(-28574).toChar().code, 106060489972752L.toInt()) + e
      }
    }
  }

  override fun writeFrame(frame: Frame) {
    val key = 100247308422153L
    val buffer = frame.buffer
    // Rewinding sends the whole payload from index 0 to the limit, whatever the buffer's position
    // was before.
    buffer.rewind()
    val remaining = buffer.remaining()

    // Example: a 100-byte payload gives a 104-byte packet that fits the pooled buffer; a
    // 70,000-byte payload gives 70,004 > 65,536, so a fresh buffer is allocated.
    val size = HEADER_SIZE + remaining
    if (LOG.isTraceEnabled) {
      LOG.trace(name + decodeString(-1523295540 - -(-12007).toChar().code, 1523295540 - (-20242).toChar().code, key.toInt()) +
                remaining + decodeString(-1523295540 - -(-12006).toChar().code, 1523295540 - (-4551).toChar().code, key.toInt()))
    }

    // The slice starts at the pooled buffer's index 0, and the limit makes writeAll send only this
    // packet's bytes.
    val packet = if (size > DEFAULT_BUFFER_SIZE) {
      ByteBuffer.allocate(size)
    } else sendBuffers.get().slice()
      .also { it.limit(size) }

    // Writes the payload length, not the packet size, in ByteBuffer's default big-endian order;
    // readFrame reads it back the same way.
    packet.putInt(remaining)
    packet.put(buffer)
    // Rewinding sets the position back to 0 so the write starts at the header.
    packet.rewind()

    // On a closed channel the frame is dropped, and only trace logging records it.
    if (!channel.isOpen) {
      if (LOG.isTraceEnabled) {
        LOG.trace(name + decodeString(-1523295540 - -(-12005).toChar().code, 1523295540 - (-6907).toChar().code, key.toInt()))
      }
      return
    }

    // A false result from writeAll becomes an IllegalStateException thrown to the caller.
    check(channel.writeAll(packet)) {
      name + decodeString(-1523295540 - -(-12012).toChar().code, 1523164470 + (-5285).toChar().code, key.toInt())
    }
  }

  override fun subscribe(
    lifetime: Lifetime,
    filter: (Frame) -> Boolean,
    handler: (Frame) -> Unit,
  ) {
    // The first call also starts forwarding. From then on receiveFrame and the forwarder take from
    // the same channel, and each frame goes to only one of them.
    subscribe(lifetime, frameFlow, filter, handler)
    if (framesForwarded.compareAndSet(false, true)) forwardFlow(frameChannel, frameFlow)
  }

  override fun subscribeErrors(
    lifetime: Lifetime,
    handler: (Throwable) -> Unit
  ) {
    subscribe(lifetime, errorFlow, { true }, handler)
    if (errorsForwarded.compareAndSet(false, true)) forwardFlow(errorChannel, errorFlow)
  }

  override fun close() {
    val key = 17201073855774L
    // A second close only logs a warning.
    if (!closed.compareAndSet(false, true)) {
      LOG.warn(name + decodeString(-270135270 - 5424, 270135270 + 21768, key.toInt()))
      return
    }

    // The byte channel is closed first, so the reader stops. Closing the queues then ends the
    // forwarders' loops and makes a waiting or later receive throw.
    channel.close()
    frameChannel.channel.close()
    errorChannel.channel.close()
  }

  @Throws(ChannelException::class)
  override suspend fun receiveFrame(): ConnectionFrame {
    val key = 70032276334180L
    // Calling before start or after close throws IllegalStateException.
    check(isStarted()) { decodeString(-1460381940 - 5497, 1460381940 + 6295, key.toInt()) }
    check(!isClosed()) { decodeString(-1460381940 - 5498, 1460381940 + 7639, key.toInt()) }

    // Suspends until the reader queues a frame.
    when (val frame = frameChannel.channel.receive()) {
      is ConnectionFrame -> {
        if (LOG.isTraceEnabled) {
          LOG.trace(name + decodeString(-1460381940 - 5495, 1460381940 - 442, key.toInt()) + frame)
        }
        return frame
      }
      // Error frames are skipped, the next frame is awaited instead
      is ErrorFrame -> return receiveFrame()
      else -> throw ChannelException(ConnectionFrame::class.java, received = frame)
    }
  }

  override fun start() {
    val key = 53413692151818L
    LOG.debug { name + decodeString(1478862810 + 22559, -1478862810 - 19018, key.toInt()) }

    // This check comes before the started flag, so calling start again after the channel has
    // closed throws instead of just logging.
    check(channel.isOpen) { name + decodeString(1478862810 + 22558, -1478862810 - 5152, key.toInt()) + channel }

    if (!started.compareAndSet(false, true)) {
      LOG.info(name + decodeString(1478862810 + 22557, -1478862810 - -555, key.toInt()))
      return
    }

    @Suppress("RAW_RUN_BLOCKING")
    lifetime.launch(Dispatchers.IO) {
      try {
        while (channel.isOpen) {
          // A null result (channel closed or header not read) ends the loop without queuing an
          // error.
          val frame = readFrame() ?: break
          enqueueFrame(frame)
        }
      }
      catch (e: CancellationException) {
        // Rethrowing keeps a cancelled lifetime from being caught below and queued as a connection
        // error.
        throw e
      }
      catch (t: Throwable) {
        // an error from closing the channel (or the queues) in close() is no error of the connection
        if (!isClosed()) enqueueError(t)
      }
    }
  }

  private fun isClosed(): Boolean = closed.get()

  private fun isStarted(): Boolean = started.get()

  private fun readFrame(): Frame? {
    val key = 46637528532167L
    // readFrame does not suspend, so it stays on one thread and that thread's pooled buffer is
    // used throughout.
    val buffer = receiveBuffers.get().also { it.rewind() }
    // The slice is limited to HEADER_SIZE, so readAll takes only the 4 length bytes and leaves the
    // payload on the channel.
    val headerBuffer = buffer.slice().also { it.limit(HEADER_SIZE) }

    if (!channel.isOpen) {
      LOG.warn(name + decodeString(-1521329490 - 14195, -1521329490 - 12083, key.toInt()))
      return null
    }

    // A failed header read returns null, and the reader loop in start ends.
    if (!channel.readAll(headerBuffer)) {
      LOG.warn(name + decodeString(-1521329490 - 14198, -1521329490 - -2445, key.toInt()))
      return null
    }
    // The header was read through the slice, so the buffer's own position is still 0; rewinding
    // makes that explicit before getInt.
    buffer.rewind()

    val frameSize = buffer.getInt()

    // An IllegalStateException thrown here reaches start's catch and is queued as an error, unless
    // the connection is already closed.
    if (frameSize < 0) {
      error(name + decodeString(-1521329490 - 14197, 1521329490 - 1614, key.toInt()) + frameSize)
    }

    // MAX_FRAME_SIZE caps allocation: a header of, say, 400,000,000 fails here before any buffer
    // is allocated.
    if (frameSize > MAX_FRAME_SIZE) {
      error(name + decodeString(-1521329490 - 14192, 1521329490 + 5198, key.toInt()) + frameSize +
            decodeString(-1521329490 - 14191, 1521329490 + 5875, key.toInt()))
    }

    // Payloads up to 65,536 bytes reuse the pooled buffer and overwrite the header at index 0,
    // which was already read; larger ones get their own buffer.
    val frameBuffer = if (frameSize <= DEFAULT_BUFFER_SIZE) {
      buffer.rewind()
      buffer
    } else ByteBuffer.allocate(frameSize)

    // The limit stops readAll at the end of this payload, so the next frame's header stays on the
    // channel.
    val remainingBuffer = frameBuffer.slice().also { it.limit(frameSize) }
    // If the stream ends before the payload is complete, an IllegalStateException is thrown, which
    // start handles as a read error.
    check(channel.readAll(remainingBuffer)) {
      name + decodeString(-1521329490 - 14193, 1521329490 + 10024, key.toInt()) + frameSize
    }
    frameBuffer.rewind()

    // FrameFactory sees exactly the payload, from index 0 to frameSize.
    val slicedBuffer = frameBuffer.slice().also { it.limit(frameSize) }
    val frame = FrameFactory.create(slicedBuffer)

    if (LOG.isTraceEnabled) {
      LOG.trace(name + decodeString(-1521329490 - 14252, -1521329490 - 8822, key.toInt()) + frame)
    }
    return frame
  }

  private suspend fun enqueueFrame(frame: Frame) {
    sendEntry(frameChannel, frame)
  }

  private suspend fun enqueueError(t: Throwable) {
    sendEntry(errorChannel, t)
  }

  private suspend fun <T> sendEntry(
    channel: ChannelWrapper<T>,
    entry: T,
  ) {
    val key = 35809346669426L
    if (LOG.isTraceEnabled) {
      LOG.trace(name + decodeString(-2090697570 - -(-20456).toChar().code, -2090697570 - -(-6284).toChar().code, key.toInt()) +
                channel.name +
                decodeString(-2090697570 - -(-20457).toChar().code, -2090697570 - -(-22419).toChar().code, key.toInt()) + entry)
    }

    // On an unlimited channel this never waits for space; after close() it throws, and start then
    // discards the error because closed is set.
    channel.channel.send(entry)
  }

  /**
   * The collector runs until its lifetime ends, because collecting a shared flow never finishes by
   * itself.
   */
  private fun <T> subscribe(
    lifetime: Lifetime,
    flow: SharedFlowWrapper<T>,
    filter: (T) -> Boolean,
    handler: (T) -> Unit,
  ) {
    val key = 48361228179503L
    LOG.debug { decodeString(-103545300 - 1603, 103545300 + 28383, key.toInt()) + flow.name }

    // A closed connection only causes a warning; the collector is still launched.
    if (isClosed()) {
      LOG.warn(name + decodeString(-103545300 - 1598, -103545300 - 27301, key.toInt()))
    }

    @Suppress("RAW_RUN_BLOCKING")
    lifetime.launch(Dispatchers.IO) {
      flow.flow
        .collect {
          // The filter is checked per entry, and the handler runs in the collector's coroutine on
          // Dispatchers.IO.
          if (filter(it)) {
            handler(it)
          }
        }
    }
  }

  // Moves every queued entry of the channel into the shared flow
  private fun <T> forwardFlow(channel: ChannelWrapper<T>, flow: SharedFlowWrapper<T>) {
    // Launched on this connection's lifetime, not the subscriber's. The loop ends once the queue
    // is closed and drained, and each emit waits for the current collectors, so a slow handler
    // holds back later entries.
    @Suppress("RAW_RUN_BLOCKING")
    lifetime.launch(Dispatchers.IO) {
      for (entry in channel.channel) {
        flow.flow.emit(entry)
      }
    }
  }

  companion object {
    /**
     * 64 KiB (65,536 bytes) is both the size of each pooled buffer and the threshold above which a
     * fresh buffer is allocated.
     */
    private const val DEFAULT_BUFFER_SIZE = 64 * 1024
    /**
     * The length prefix is one Int.
     */
    private const val HEADER_SIZE = 4
    private const val NONE = 0

    /**
     * 300,000,000 bytes is the largest payload readFrame accepts.
     */
    private const val MAX_FRAME_SIZE = 300_000_000

    // Encrypted string table, split into chunks when the class is loaded
    private val encodedStrings: Array<String?> = run {
      // Holds 40 slots; decodeString indexes it with the same slot numbers.
      val table = arrayOfNulls<String>(40)
      var count = 0
      var blob = ""
      var chunkLength = 8
      var offset = -1
      var mask = 67
      var lastBlob = false
      while (true) {
        // Skips the character that holds the next chunk's length; offset starts at -1, so the
        // first chunk begins at 0.
        offset++
        if (blob.isEmpty()) break // an empty blob unpacks to no entries
        // Each chunk is XORed character by character with mask xor a value cycling through seven
        // constants, indexed by position % 7.
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var position = 0
        do {
          val step = when (position % 7) {
            0 -> 117
            1 -> 45
            2 -> 23
            3 -> 90
            4 -> 127
            5 -> 94
            else -> 122
          }
          chars[position] = (chars[position].code xor (mask xor step)).toChar()
          position++
        }
        while (position < chars.size)
        // Chunks fill the slots in order, so the running count is the slot number.
        table[count++] = String(chars).intern()
        offset += chunkLength
        // The character right after a chunk gives the length of the next chunk.
        if (offset < blob.length) {
          chunkLength = blob[offset].code
          continue
        }
        if (lastBlob) {
          break
        }
        // Continue with the second part of the table
        blob = ""
        // The second part starts with its own first chunk length and mask, and lastBlob makes it
        // the final pass.
        chunkLength = 42
        offset = -1
        mask = 80
        lastBlob = true
      }
      table
    }

    // Decoded strings, filled lazily
    private val decodedStrings = arrayOfNulls<String>(40)

    // Each thread must have its own buffers
    private val sendBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(DEFAULT_BUFFER_SIZE) }
    /**
     * A separate buffer for reading, so readFrame and writeFrame each keep their own per-thread
     * buffer.
     */
    private val receiveBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(DEFAULT_BUFFER_SIZE) }

    private val LOG = logger<ChannelConnection>()

    // Decodes an entry of the encrypted string table and caches the result
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // The low 16 bits of the mix must fall in 0..39, or the array access throws.
      val slot = (id xor key xor 0x67e5) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = (encodedStrings[slot] ?: return "").toCharArray()
        // The low byte of the entry's first character selects a shift in 0..255 from a fixed
        // 256-way table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 222
          1 -> 123
          2 -> 28
          3 -> 18
          4 -> 64
          5 -> 29
          6 -> 148
          7 -> 150
          8 -> 248
          9 -> 93
          10 -> 48
          11 -> 249
          12 -> 197
          13 -> 46
          14 -> 108
          15 -> 201
          16 -> 111
          17 -> 59
          18 -> 102
          19 -> 68
          20 -> 228
          21 -> 41
          22 -> 238
          23 -> 134
          24 -> 113
          25 -> 5
          26 -> 193
          27 -> 120
          28 -> 118
          29 -> 183
          30 -> 174
          31 -> 81
          32 -> 96
          33 -> 3
          34 -> 131
          35 -> 33
          36 -> 6
          37 -> 77
          38 -> 74
          39 -> 47
          40 -> 56
          41 -> 205
          42 -> 44
          43 -> 199
          44 -> 141
          45 -> 137
          46 -> 192
          47 -> 103
          48 -> 189
          49 -> 58
          50 -> 88
          51 -> 23
          52 -> 206
          53 -> 91
          54 -> 122
          55 -> 153
          56 -> 218
          57 -> 78
          58 -> 112
          59 -> 143
          60 -> 45
          61 -> 73
          62 -> 49
          63 -> 80
          64 -> 169
          65 -> 94
          66 -> 76
          67 -> 160
          68 -> 171
          69 -> 209
          70 -> 144
          71 -> 126
          72 -> 140
          73 -> 35
          74 -> 11
          75 -> 55
          76 -> 85
          77 -> 100
          78 -> 191
          79 -> 87
          80 -> 213
          81 -> 71
          82 -> 14
          83 -> 241
          84 -> 212
          85 -> 69
          86 -> 164
          87 -> 20
          88 -> 254
          89 -> 173
          90 -> 217
          91 -> 129
          92 -> 54
          93 -> 104
          94 -> 67
          95 -> 24
          96 -> 250
          97 -> 166
          98 -> 243
          99 -> 230
          100 -> 244
          101 -> 176
          102 -> 185
          103 -> 142
          104 -> 133
          105 -> 107
          106 -> 22
          107 -> 237
          108 -> 0
          109 -> 165
          110 -> 210
          111 -> 75
          112 -> 106
          113 -> 158
          114 -> 127
          115 -> 10
          116 -> 43
          117 -> 119
          118 -> 138
          119 -> 13
          120 -> 97
          121 -> 246
          122 -> 79
          123 -> 188
          124 -> 245
          125 -> 225
          126 -> 124
          127 -> 117
          128 -> 36
          129 -> 12
          130 -> 60
          131 -> 31
          132 -> 239
          133 -> 156
          134 -> 7
          135 -> 224
          136 -> 196
          137 -> 125
          138 -> 207
          139 -> 216
          140 -> 26
          141 -> 215
          142 -> 21
          143 -> 39
          144 -> 203
          145 -> 198
          146 -> 157
          147 -> 151
          148 -> 236
          149 -> 1
          150 -> 62
          151 -> 190
          152 -> 4
          153 -> 172
          154 -> 53
          155 -> 116
          156 -> 139
          157 -> 90
          158 -> 83
          159 -> 252
          160 -> 240
          161 -> 50
          162 -> 221
          163 -> 52
          164 -> 136
          165 -> 220
          166 -> 170
          167 -> 204
          168 -> 162
          169 -> 149
          170 -> 168
          171 -> 30
          172 -> 84
          173 -> 121
          174 -> 32
          175 -> 146
          176 -> 72
          177 -> 179
          178 -> 167
          179 -> 51
          180 -> 15
          181 -> 27
          182 -> 105
          183 -> 208
          184 -> 92
          185 -> 115
          186 -> 184
          187 -> 200
          188 -> 25
          189 -> 187
          190 -> 38
          191 -> 130
          192 -> 70
          193 -> 214
          194 -> 227
          195 -> 89
          196 -> 163
          197 -> 211
          198 -> 135
          199 -> 82
          200 -> 19
          201 -> 9
          202 -> 159
          203 -> 232
          204 -> 182
          205 -> 8
          206 -> 57
          207 -> 186
          208 -> 194
          209 -> 255
          210 -> 42
          211 -> 155
          212 -> 147
          213 -> 110
          214 -> 233
          215 -> 235
          216 -> 178
          217 -> 175
          218 -> 181
          219 -> 154
          220 -> 17
          221 -> 231
          222 -> 202
          223 -> 37
          224 -> 16
          225 -> 161
          226 -> 152
          227 -> 2
          228 -> 86
          229 -> 226
          230 -> 223
          231 -> 65
          232 -> 251
          233 -> 229
          234 -> 132
          235 -> 180
          236 -> 101
          237 -> 63
          238 -> 145
          239 -> 242
          240 -> 98
          241 -> 95
          242 -> 247
          243 -> 195
          244 -> 61
          245 -> 66
          246 -> 177
          247 -> 234
          248 -> 128
          249 -> 109
          250 -> 219
          251 -> 114
          252 -> 34
          253 -> 253
          254 -> 40
          else -> 99
        }
        // Both starting keys come from seed xor key less the shift, wrapped into 0..255. Example:
        // a low byte of 10 with a shift of 30 gives -20 + 256 = 236.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Bits 8 to 15 of the mix give the key for odd indices.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd indices keep separate running keys. After each character the key is rotated
        // right by 3 within 8 bits and XORed with the character just produced, so 1 becomes 32
        // before the mix, and every character depends on the earlier ones of its parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning and caching mean each slot is computed once and gives the same String instance
        // afterwards.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
