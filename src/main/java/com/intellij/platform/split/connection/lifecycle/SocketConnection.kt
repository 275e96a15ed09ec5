/*
 * Tracks one client socket channel through connecting, connected and closed, and publishes each
 * step on an observable state property. Construction subscribes a logger to state changes and
 * launches runLoop on the IO dispatcher under the given lifetime, so no further calls are needed
 * to drive it. runLoop completes the connect, polls until the channel reports connected, then
 * polls until it disconnects, and turns failures into FailedConnectionState. When the lifetime
 * terminates, closeOnCancel cancels the loop job and closes the socket. Log and error texts come
 * from a companion table that is decoded on first use and cached per slot.
 */
package com.intellij.platform.split.connection.lifecycle

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.config.values.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.session.ClosedState
import com.intellij.platform.split.connection.session.ConnectedState
import com.intellij.platform.split.connection.session.ConnectionState
import com.intellij.platform.split.connection.session.FailedConnectionState
import com.intellij.platform.split.connection.session.ObservableProperty
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlin.time.Duration.Companion.milliseconds

class SocketConnection(lifetime: Lifetime, channelName: String, private val socket: SocketChannel): EndpointWithState {
  /**
   * Every log line starts with this value: a prefix from the string table followed by channelName.
   */
  override val name = decryptString(500687400 - 19861, -500687400 - 5112, 119052699140418L.toInt()) + channelName
  override val connected = ObservableProperty()
  /**
   * Callers read and write through the same socket, seen only through the ByteChannel interface.
   */
  override val byteChannel: ByteChannel = socket

  init {
    // The open-socket check runs only when the flag is nonzero; if it fails, require throws
    // IllegalArgumentException and the object is never built.
    if (ConnectionFlags.validationFlag() != 0) {
      require(socket.isOpen) {
        name + decryptString(500687400 - 19860, 500687400 - 7747, 119052699140418L.toInt()) + javaClass.simpleName +
        decryptString(500687400 - 19859, 500687400 + 6684, 119052699140418L.toInt())
      }
    }

    // adviseWithPrev passes the previous value as a Maybe, which holds nothing on the first
    // notification, together with the new value, and stays subscribed until the lifetime ends.
    connected.adviseWithPrev(lifetime, ::logStateChange)

    // The loop is tied to the lifetime, and the configured timeout and closeOnCancel go with it,
    // so termination calls closeOnCancel with the running Job.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decryptString(500687400 - 19858, 500687400 - 6695, 119052699140418L.toInt()),
      ConnectionTimeouts.get().value(),
      ::closeOnCancel,
      Dispatchers.IO
    ) {
      runLoop()
    }
  }

  /**
   * Runs once per instance and reports its outcome only through connected: ConnectedState, then
   * ClosedState, or FailedConnectionState on any error other than cancellation.
   */
  private suspend fun runLoop() {
    val stringKey = 112859190118778L.toInt()
    // The connect poll is short and the connected poll longer. For example, a connect that
    // completes 35 ms in is seen on the fourth 10 ms poll, about 40 ms in.
    val connectPollDelay = 10.milliseconds
    val connectedPollDelay = 50.milliseconds

    try {
      logger.debug { name + decryptString(334490640 - 3937, 334490640 - 25677, stringKey) }
      try {
        logger.trace { name + decryptString(334490640 - 3952, -334490640 - -21628, stringKey) }
        // finishConnect can block, and runInterruptible lets coroutine cancellation interrupt the
        // thread instead of waiting for it.
        runInterruptible {
          tryFinishConnect()
        }
      }
      catch (e: Throwable) {
        logger.warn(name + decryptString(334490640 - 3951, 334490640 - 379, stringKey), e)
        connected.trySetValue(FailedConnectionState(e))
        return
      }
      logger.trace { name + decryptString(334490640 - 3950, 334490640 - 21112, stringKey) }

      // finishConnect may return false while the connect is still pending, so the loop waits until
      // the channel reports connected or is closed, for example by closeOnCancel.
      while (!socket.isConnected && socket.isOpen) {
        delay(connectPollDelay)
      }

      // The socket can be closed during the wait, and that counts as a failed connect with a
      // synthesized IOException rather than a close.
      if (!socket.isOpen) {
        logger.trace { name + decryptString(334490640 - 3949, -334490640 - -1000, stringKey) }
        connected.trySetValue(FailedConnectionState(IOException(decryptString(334490640 - 3948, -334490640 - -1378, stringKey))))
        return
      }

      logger.debug { name + decryptString(334490640 - 3947, -334490640 - -25065, stringKey) }
      connected.set(ConnectedState)
      logger.debug { name + decryptString(334490640 - 3946, -334490640 - -22037, stringKey) }

      // The state becomes closed however the wait ends
      try {
        // The loop ends when the peer or closeOnCancel drops the connection; on cancellation,
        // delay throws and the catch below handles it.
        while (socket.isConnected) {
          delay(connectedPollDelay)
        }
      }
      catch (e: Throwable) {
        logger.debug { name + decryptString(334490640 - 3928, -334490640 - -6832, stringKey) }
        // Sets ClosedState before rethrowing, so observers still see the close when the wait is
        // cancelled; the outer handlers then log the exception and rethrow it or record a failure.
        connected.set(ClosedState)
        throw e
      }
      logger.debug { name + decryptString(334490640 - 3945, -334490640 - -24440, stringKey) }
      connected.set(ClosedState)
      logger.debug { name + decryptString(334490640 - 3927, -334490640 - -14751, stringKey) }
    }
    catch (e: CancellationException) {
      logger.debug { name + decryptString(334490640 - 3926, 334490640 - 14223, stringKey) }
      throw e
    }
    catch (e: Throwable) {
      logger.warn(name + decryptString(334490640 - 3925, -334490640 - -21759, stringKey) + e.message, e)
      connected.trySetValue(FailedConnectionState(e))
    }
  }

  private fun tryFinishConnect(): Boolean {
    // NIO semantics: returns true once connected, false while a non-blocking connect is pending,
    // and throws if the connect failed.
    return socket.finishConnect()
  }

  private fun logStateChange(prevState: Maybe<ConnectionState>, newState: ConnectionState) {
    // On the first notification prevState holds nothing, so describeTransition receives null as
    // the previous state.
    val msg = describeTransition(prevState.asNullable, newState)
    logger.info(msg)
  }

  /**
   * Cancels the job first so the poll loops stop at their next delay, then closes the channel so
   * blocked or pending socket work ends.
   */
  private fun closeOnCancel(job: Job) {
    job.cancel()

    if (socket.isOpen) {
      try {
        socket.close()
      }
      catch (e: ProcessCanceledException) {
        // Cancellation exceptions from close propagate, while any other error is only logged so
        // shutdown carries on.
        throw e
      } catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        logger.warn(null, e)
      }
    }
  }

  // Obfuscated string table of this class and its lazily decoded entries
  private companion object {
    /**
     * Raw entries in slot order, filled once by the unpacking loop below and never changed
     * afterwards.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache of decoded texts with the same 24 slots; each slot is decoded at most once and then
     * reused.
     */
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(24)
      var count = 0
      var data = ""
      var dataLength = "".length
      // Segments are read as runs of length-prefixed chunks: offset starts at -1 so the first
      // increment skips the length position, and the first chunk's length is fixed at 8.
      var chunkLength = 8
      var offset = -1
      var key = 105
      var lastSegment = false
      while (true) {
        offset++
        if (data.isEmpty()) break // an empty blob unpacks to no entries
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var position = 0
        do {
          // Each character is XORed with the segment key combined with a mask that repeats every 7
          // positions.
          val mask = when (position % 7) {
            0 -> 123
            1 -> 124
            2 -> 18
            3 -> 17
            4 -> 78
            5 -> 74
            else -> 70
          }
          chars[position] = (chars[position].code xor (key xor mask)).toChar()
          position++
        } while (position < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < dataLength) {
          // The character right after a chunk gives the length of the next chunk.
          chunkLength = data[offset].code
          continue
        }
        if (lastSegment) {
          break
        }
        // When the first segment runs out, the loop switches to the second one, with chunk length
        // 7, key 43 and lastSegment set so that its end stops the loop.
        data = ""
        dataLength = "".length
        chunkLength = 7
        offset = -1
        key = 43
        lastSegment = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(24)
    }

    fun decryptString(id: Int, seed: Int, key: Int): String {
      // The slot comes from id and key XORed with a constant and kept to 16 bits, and it must fall
      // within the 24 table entries.
      val slot = (id xor key xor 0x15d2) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = (encryptedStrings[slot] ?: return "").toCharArray()
        // The low byte of the first stored character selects a shift from this fixed 256-entry
        // table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 29
          1 -> 228
          2 -> 192
          3 -> 17
          4 -> 25
          5 -> 3
          6 -> 97
          7 -> 33
          8 -> 243
          9 -> 86
          10 -> 254
          11 -> 57
          12 -> 91
          13 -> 251
          14 -> 186
          15 -> 114
          16 -> 69
          17 -> 28
          18 -> 99
          19 -> 203
          20 -> 145
          21 -> 15
          22 -> 135
          23 -> 189
          24 -> 54
          25 -> 63
          26 -> 216
          27 -> 66
          28 -> 56
          29 -> 115
          30 -> 94
          31 -> 177
          32 -> 245
          33 -> 198
          34 -> 240
          35 -> 85
          36 -> 158
          37 -> 230
          38 -> 123
          39 -> 74
          40 -> 68
          41 -> 40
          42 -> 125
          43 -> 206
          44 -> 156
          45 -> 184
          46 -> 127
          47 -> 148
          48 -> 81
          49 -> 234
          50 -> 221
          51 -> 129
          52 -> 247
          53 -> 126
          54 -> 222
          55 -> 235
          56 -> 172
          57 -> 83
          58 -> 37
          59 -> 223
          60 -> 242
          61 -> 191
          62 -> 109
          63 -> 9
          64 -> 89
          65 -> 213
          66 -> 88
          67 -> 167
          68 -> 138
          69 -> 58
          70 -> 14
          71 -> 73
          72 -> 61
          73 -> 11
          74 -> 218
          75 -> 190
          76 -> 162
          77 -> 121
          78 -> 51
          79 -> 52
          80 -> 1
          81 -> 226
          82 -> 160
          83 -> 4
          84 -> 212
          85 -> 8
          86 -> 75
          87 -> 154
          88 -> 227
          89 -> 46
          90 -> 147
          91 -> 149
          92 -> 53
          93 -> 248
          94 -> 98
          95 -> 134
          96 -> 214
          97 -> 39
          98 -> 185
          99 -> 250
          100 -> 20
          101 -> 193
          102 -> 10
          103 -> 239
          104 -> 255
          105 -> 44
          106 -> 79
          107 -> 225
          108 -> 80
          109 -> 141
          110 -> 23
          111 -> 187
          112 -> 113
          113 -> 246
          114 -> 241
          115 -> 237
          116 -> 76
          117 -> 219
          118 -> 152
          119 -> 77
          120 -> 217
          121 -> 231
          122 -> 151
          123 -> 188
          124 -> 38
          125 -> 252
          126 -> 124
          127 -> 155
          128 -> 119
          129 -> 31
          130 -> 215
          131 -> 110
          132 -> 220
          133 -> 100
          134 -> 34
          135 -> 211
          136 -> 131
          137 -> 249
          138 -> 60
          139 -> 45
          140 -> 178
          141 -> 48
          142 -> 204
          143 -> 201
          144 -> 102
          145 -> 7
          146 -> 202
          147 -> 47
          148 -> 140
          149 -> 92
          150 -> 12
          151 -> 42
          152 -> 205
          153 -> 87
          154 -> 157
          155 -> 200
          156 -> 176
          157 -> 194
          158 -> 95
          159 -> 116
          160 -> 142
          161 -> 174
          162 -> 210
          163 -> 101
          164 -> 35
          165 -> 55
          166 -> 43
          167 -> 120
          168 -> 209
          169 -> 105
          170 -> 137
          171 -> 180
          172 -> 117
          173 -> 70
          174 -> 207
          175 -> 19
          176 -> 170
          177 -> 16
          178 -> 133
          179 -> 93
          180 -> 6
          181 -> 96
          182 -> 118
          183 -> 179
          184 -> 111
          185 -> 67
          186 -> 199
          187 -> 182
          188 -> 49
          189 -> 197
          190 -> 195
          191 -> 128
          192 -> 232
          193 -> 65
          194 -> 171
          195 -> 84
          196 -> 5
          197 -> 229
          198 -> 104
          199 -> 175
          200 -> 173
          201 -> 153
          202 -> 139
          203 -> 165
          204 -> 253
          205 -> 238
          206 -> 0
          207 -> 106
          208 -> 168
          209 -> 2
          210 -> 13
          211 -> 136
          212 -> 143
          213 -> 169
          214 -> 32
          215 -> 50
          216 -> 181
          217 -> 183
          218 -> 112
          219 -> 208
          220 -> 103
          221 -> 130
          222 -> 164
          223 -> 30
          224 -> 244
          225 -> 144
          226 -> 159
          227 -> 26
          228 -> 108
          229 -> 64
          230 -> 224
          231 -> 236
          232 -> 62
          233 -> 27
          234 -> 36
          235 -> 71
          236 -> 82
          237 -> 107
          238 -> 150
          239 -> 90
          240 -> 122
          241 -> 161
          242 -> 166
          243 -> 132
          244 -> 59
          245 -> 41
          246 -> 24
          247 -> 196
          248 -> 146
          249 -> 72
          250 -> 78
          251 -> 233
          252 -> 163
          253 -> 18
          254 -> 21
          else -> 22
        }
        val mixed = seed xor key
        // The low and second bytes of seed xor key, each minus the shift and wrapped into 0..255,
        // seed the even and odd key streams. For example, low byte 10 with shift 29 gives -19,
        // which becomes 237.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          val c = chars[position]
          if (position % 2 == 0) {
            chars[position] = (c.code xor evenKey).toChar()
            // Each key is rotated right by 3 within 8 bits and mixed with the just-decoded
            // character, so every position depends on the characters decoded before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interning and caching mean later calls for this slot return the same String instance
        // without decoding again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
