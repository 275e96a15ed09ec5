/*
 * Races every registered transport creator and returns the first client session whose handshake is
 * verified. connect takes a snapshot of the creators and launches one coroutine per creator in the
 * shared connection scope. Each coroutine tries to create a transport and runs a handshake; on
 * success it attaches a frame and completes a future shared by the whole call. Every finished
 * creator bumps a shared count, and the one that reaches the registry size fails the future. The
 * caller waits on that future under the connect timeout, while log text comes from a companion
 * string table decoded lazily by decryptString.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.core.coroutines.ConnectionScopes
import com.intellij.platform.split.connection.core.settings.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.internal.protocol.messages.FrameFactory
import com.intellij.platform.split.connection.internal.protocol.messages.HandshakeVerification
import com.intellij.platform.split.connection.error.ConnectionException
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * The constructor lifetime is the parent of the nested lifetime made for each connect call; the
 * caller's lifetime passed to connect only gets a termination log.
 */
class TransportCreatorRegistry(private val lifetime: Lifetime) : ConnectionCreatorProvider {
    /**
     * A concurrent list, so creators can be added while a connect call is reading or snapshotting
     * it.
     */
    private val creators: ConcurrentList<TransportCreator> = ContainerUtil.createConcurrentList()

    /**
     * The counter lives in the companion, so this counts connect calls across every registry
     * instance. A call is counted only once it gets past the empty-registry check.
     */
    fun connectAttemptCount(): Int {
        return counter.get()
    }

    override fun getCreators(): List<TransportCreator> {
        // Returns a copy, so callers cannot change the registry through the result.
        return creators.toList()
    }

    override fun addCreator(creator: TransportCreator) {
        creators.add(creator)
    }

    /**
     * The parameter shadows the field, so forEach walks the argument and each element goes through
     * addCreator into the field.
     */
    override fun addCreators(creators: List<TransportCreator>) {
        creators.forEach { addCreator(it) }
    }

    override fun getCreatorsFor(transportType: TransportType): List<TransportCreator> {
        return creators.filter { it.type == transportType }
    }

    /**
     * The parameter lifetime shadows the class property, which is why the nested lifetime below
     * qualifies the property with this@TransportCreatorRegistry.
     */
    override suspend fun connect(lifetime: Lifetime): ClientSession {
        // toInt keeps the low 32 bits of the Long; the result is only used as the key argument of
        // decryptString in this method.
        val key = 139219435886177L.toInt()
        logger.info(decryptString(-1929012647, 1928992010, key) + creators.size)
        // With no creators nothing would ever complete the future, so the call fails at once
        // instead of waiting out the full connect timeout.
        if (creators.isEmpty()) {
            throw ConnectionException(decryptString(-1929012646, 1929018925, key))
        }

        val future = CompletableFuture<ClientSession>()
        val nestedLifetime = this@TransportCreatorRegistry.lifetime.createNested()
        // getAndIncrement gives each call a distinct id, starting at 0, which tags every log line
        // of this attempt.
        val callId = counter.getAndIncrement()
        val logPrefix = decryptString(-1929012645, -1928994127, key) + callId
        lifetime.onTermination { logTermination(logPrefix) }

        // Shared by all coroutines of this call; onCreatorComplete compares it with the registry
        // size to detect that every creator has finished.
        val completedCount = AtomicInteger(0)

        // Iterates a snapshot, so a creator added during this loop is not launched for this call.
        for (creator in creators.toList()) {
            val creatorPrefix = decryptString(-1929012652, 1929009209, key) + creator.type.stringId +
                decryptString(-1929012651, 1928995811, key) + callId

            logger.debug { creatorPrefix + decryptString(-1929012650, -1929011273, key) + creator.name }

            // The coroutines run in the connection scope, not the caller's. When the connect
            // timeout below fires, only the await is cancelled and these coroutines keep running.
            ConnectionScopes.getInstance().scope.launch(ConnectionScopes.context) {
                // runCatching turns any exception from createTransport into null, so a failing
                // creator simply counts as finished without a session.
                val clientSession = runCatching { creator.createTransport() }.getOrNull()
                // Attaching happens before complete, so the caller never receives a session
                // without its frame. If two creators verify, both attach, but CompletableFuture
                // keeps only the first complete and the other session is not returned.
                if (clientSession != null && completeOnTransportCreated(creatorPrefix, clientSession)) {
                    attachTransport(creatorPrefix, clientSession)
                    future.complete(clientSession)
                }

                // Runs for every creator, successful or not, so the shared count always reaches
                // the number of launched creators.
                onCreatorComplete(completedCount, callId, future, nestedLifetime, creator, creatorPrefix, logPrefix)
            }
        }

        val connectTimeout = ConnectionTimeouts.connectTimeout().get()
        logger.info(logPrefix + decryptString(-1929012649, -1929001647, key) + connectTimeout +
            decryptString(-1929012656, 1929002051, key))

        // withTimeoutOrNull yields null on timeout. If the future failed because every creator
        // finished without success, await rethrows that ConnectionException instead.
        val result = withTimeoutOrNull(connectTimeout) {
            future.await()
        }

        if (result == null) {
            // A timeout surfaces as IllegalStateException, unlike the ConnectionException thrown
            // when the registry is empty or when all creators finish without success.
            throw IllegalStateException(decryptString(-1929012655, -1928992285, key) + connectTimeout)
        }

        logger.info(logPrefix + decryptString(-1929012654, 1928991847, key) + result.name)
        return result
    }

    private fun attachTransport(creatorPrefix: String, session: ClientSession) {
        val key = 69249273295222L.toInt()
        logger.info(creatorPrefix + decryptString(1515584859, -1515560078, key) + session.name)
        // The frame is built from the session's own frameConfig and attached to that same
        // session's connection frame.
        val frame = FrameFactory.createFrame(session.frameConfig)
        session.connectionFrame.attach(frame)
    }

    /**
     * Returns true only when the handshake finishes within the handshake timeout, its payload is a
     * HandshakeVerification, and that object reports verified.
     */
    private suspend fun completeOnTransportCreated(creatorPrefix: String, session: ClientSession): Boolean {
        val key = 53056071853031L.toInt()
        val timeout = ConnectionTimeouts.handshakeTimeout().get()
        logger.info(creatorPrefix + decryptString(340848587, 340847929, key) + session.name +
            decryptString(340848584, 340841293, key) + timeout)

        val receivedPayload = withTimeoutOrNull(timeout) {
            session.handshake()
        }

        // A null here means withTimeoutOrNull hit the handshake timeout; the creator then counts
        // as failed.
        if (receivedPayload == null) {
            logger.debug { creatorPrefix + decryptString(340848585, 340844433, key) + timeout }
            return false
        }

        // Type assertion based on protocol payload
        val verification = receivedPayload as? HandshakeVerification
        if (verification == null) {
            logger.warn(creatorPrefix + decryptString(340848590, 340821765, key) + receivedPayload)
            return false
        }

        // A verification that reports false is also a failure, so the session is neither attached
        // nor returned.
        return verification.verified
    }

    private fun onCreatorComplete(
        completedCount: AtomicInteger,
        callId: Int,
        future: CompletableFuture<ClientSession>,
        nestedLifetime: LifetimeDefinition,
        creator: TransportCreator,
        creatorPrefix: String,
        logPrefix: String
    ) {
        val key = 115247271578970L.toInt()
        logger.debug { creatorPrefix + decryptString(414122352, -414150505, key) + creator.name }
        // incrementAndGet is atomic, so each finishing creator sees a distinct count. For example,
        // with three creators the counts are 1, 2 and 3 in whatever order they finish.
        val count = completedCount.incrementAndGet()
        nestedLifetime.terminate(true)

        // Only the completion whose count equals the registry size fails the future. If a session
        // already completed it, completeExceptionally has no effect and the caller keeps that
        // session.
        if (count == creators.size) {
            future.completeExceptionally(
                ConnectionException(
                    logPrefix + decryptString(414122367, -414153666, key) + creators.size +
                        decryptString(414122366, -414141099, key) + callId +
                        decryptString(414122365, -414145472, key)
                )
            )
        }
    }

    private fun logTermination(logPrefix: String) {
        val key = 120298949170679L.toInt()
        logger.debug { logPrefix + decryptString(1210178012, 1210158781, key) }
    }

    companion object {
        /**
         * Filled once by the init block; an entry decoded by decryptString is stored under the
         * same index in decryptedStrings.
         */
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        // Unpacks the length-prefixed chunks of both blobs into the string table
        init {
            // The table has a fixed 27 slots, so unpacking more than 27 chunks would overflow it
            // with an index exception.
            val table = arrayOfNulls<String>(27)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 21
            var index = -1
            var chunkKey = 89
            var secondBlob = false
            while (true) {
                index++
                if (blob.isEmpty()) break // an empty blob unpacks to no entries
                // Each chunk is the chunkLength characters after index; the character right after
                // a chunk holds the length of the next chunk.
                val chars = blob.substring(index, index + chunkLength).toCharArray()
                for (j in chars.indices) {
                    // The mask repeats every seven characters and is XORed with chunkKey before
                    // each character is XORed, so the two blobs decode differently through their
                    // different chunkKey values.
                    val mask = when (j % 7) {
                        0 -> 88
                        1 -> 113
                        2 -> 16
                        3 -> 98
                        4 -> 58
                        5 -> 1
                        else -> 15
                    }
                    chars[j] = (chars[j].code xor (chunkKey xor mask)).toChar()
                }
                table[count++] = String(chars).intern()
                index += chunkLength
                // While characters remain, the one at index is read as the next chunk length and
                // the loop re-enters, where index++ steps past that length character.
                if (index < blobLength) {
                    chunkLength = blob[index].code
                    continue
                }
                // The first blob ends by switching to the second one with fresh length, position
                // and key; ending the second blob stops unpacking.
                if (secondBlob) {
                    break
                }
                secondBlob = true
                blob = ""
                blobLength = blob.length
                chunkLength = 21
                index = -1
                chunkKey = 94
            }
            encryptedStrings = table
            decryptedStrings = arrayOfNulls(27)
        }

        /**
         * Companion-level, so ids and connectAttemptCount are shared by every registry instance.
         */
        private val counter = AtomicInteger(0)

        // Decodes an entry of the string table once and caches the result
        private fun decryptString(id: Int, seed: Int, key: Int): String {
            // The id, key and constant are mixed into a slot number masked to 16 bits; only
            // results from 0 to 26 fit the 27-slot arrays.
            val index = (id xor key xor 0xc3d) and 0xffff
            if (decryptedStrings[index] == null) {
                // A missing table entry gives an empty string without caching anything, so the
                // same lookup repeats on the next call.
                val chars = (encryptedStrings[index] ?: return "").toCharArray()
                // The first character's low byte selects a starting offset from a 256-entry
                // lookup. That character is then decoded along with all the others.
                val start = when (chars[0].code and 0xff) {
                    0 -> 249
                    1 -> 96
                    2 -> 201
                    3 -> 153
                    4 -> 105
                    5 -> 26
                    6 -> 188
                    7 -> 131
                    8 -> 120
                    9 -> 16
                    10 -> 37
                    11 -> 137
                    12 -> 91
                    13 -> 210
                    14 -> 194
                    15 -> 45
                    16 -> 216
                    17 -> 109
                    18 -> 252
                    19 -> 5
                    20 -> 178
                    21 -> 255
                    22 -> 67
                    23 -> 83
                    24 -> 175
                    25 -> 103
                    26 -> 141
                    27 -> 86
                    28 -> 232
                    29 -> 81
                    30 -> 192
                    31 -> 170
                    32 -> 36
                    33 -> 211
                    34 -> 70
                    35 -> 245
                    36 -> 238
                    37 -> 168
                    38 -> 66
                    39 -> 215
                    40 -> 92
                    41 -> 148
                    42 -> 126
                    43 -> 181
                    44 -> 88
                    45 -> 28
                    46 -> 199
                    47 -> 124
                    48 -> 132
                    49 -> 59
                    50 -> 235
                    51 -> 123
                    52 -> 146
                    53 -> 207
                    54 -> 39
                    55 -> 172
                    56 -> 22
                    57 -> 117
                    58 -> 106
                    59 -> 144
                    60 -> 69
                    61 -> 53
                    62 -> 243
                    63 -> 134
                    64 -> 190
                    65 -> 180
                    66 -> 72
                    67 -> 121
                    68 -> 226
                    69 -> 162
                    70 -> 217
                    71 -> 251
                    72 -> 44
                    73 -> 127
                    74 -> 24
                    75 -> 41
                    76 -> 9
                    77 -> 248
                    78 -> 138
                    79 -> 193
                    80 -> 102
                    81 -> 167
                    82 -> 104
                    83 -> 147
                    84 -> 113
                    85 -> 185
                    86 -> 93
                    87 -> 129
                    88 -> 12
                    89 -> 99
                    90 -> 89
                    91 -> 254
                    92 -> 142
                    93 -> 95
                    94 -> 204
                    95 -> 78
                    96 -> 54
                    97 -> 163
                    98 -> 177
                    99 -> 184
                    100 -> 68
                    101 -> 13
                    102 -> 73
                    103 -> 160
                    104 -> 6
                    105 -> 110
                    106 -> 197
                    107 -> 225
                    108 -> 74
                    109 -> 76
                    110 -> 133
                    111 -> 143
                    112 -> 140
                    113 -> 61
                    114 -> 51
                    115 -> 65
                    116 -> 136
                    117 -> 79
                    118 -> 179
                    119 -> 34
                    120 -> 228
                    121 -> 202
                    122 -> 213
                    123 -> 157
                    124 -> 47
                    125 -> 112
                    126 -> 155
                    127 -> 250
                    128 -> 158
                    129 -> 30
                    130 -> 223
                    131 -> 116
                    132 -> 171
                    133 -> 186
                    134 -> 52
                    135 -> 208
                    136 -> 244
                    137 -> 218
                    138 -> 219
                    139 -> 221
                    140 -> 203
                    141 -> 139
                    142 -> 161
                    143 -> 94
                    144 -> 97
                    145 -> 62
                    146 -> 242
                    147 -> 195
                    148 -> 234
                    149 -> 230
                    150 -> 111
                    151 -> 182
                    152 -> 15
                    153 -> 87
                    154 -> 206
                    155 -> 166
                    156 -> 98
                    157 -> 233
                    158 -> 115
                    159 -> 49
                    160 -> 33
                    161 -> 174
                    162 -> 130
                    163 -> 32
                    164 -> 169
                    165 -> 253
                    166 -> 107
                    167 -> 101
                    168 -> 100
                    169 -> 240
                    170 -> 247
                    171 -> 55
                    172 -> 128
                    173 -> 29
                    174 -> 154
                    175 -> 19
                    176 -> 60
                    177 -> 159
                    178 -> 241
                    179 -> 23
                    180 -> 224
                    181 -> 164
                    182 -> 90
                    183 -> 3
                    184 -> 156
                    185 -> 18
                    186 -> 176
                    187 -> 205
                    188 -> 17
                    189 -> 239
                    190 -> 82
                    191 -> 38
                    192 -> 122
                    193 -> 200
                    194 -> 11
                    195 -> 173
                    196 -> 212
                    197 -> 125
                    198 -> 0
                    199 -> 151
                    200 -> 229
                    201 -> 20
                    202 -> 21
                    203 -> 56
                    204 -> 145
                    205 -> 48
                    206 -> 4
                    207 -> 231
                    208 -> 236
                    209 -> 108
                    210 -> 7
                    211 -> 1
                    212 -> 63
                    213 -> 187
                    214 -> 84
                    215 -> 57
                    216 -> 135
                    217 -> 43
                    218 -> 85
                    219 -> 152
                    220 -> 64
                    221 -> 246
                    222 -> 8
                    223 -> 35
                    224 -> 114
                    225 -> 237
                    226 -> 77
                    227 -> 31
                    228 -> 118
                    229 -> 71
                    230 -> 220
                    231 -> 27
                    232 -> 46
                    233 -> 80
                    234 -> 189
                    235 -> 149
                    236 -> 10
                    237 -> 50
                    238 -> 214
                    239 -> 191
                    240 -> 75
                    241 -> 58
                    242 -> 150
                    243 -> 14
                    244 -> 165
                    245 -> 222
                    246 -> 42
                    247 -> 119
                    248 -> 196
                    249 -> 227
                    250 -> 40
                    251 -> 198
                    252 -> 25
                    253 -> 2
                    254 -> 183
                    else -> 209
                }
                // The low byte of seed xor key feeds the even-position key and the next byte feeds
                // the odd one. Each has start subtracted modulo 256; for example, a byte of 10
                // with start 20 gives -10, wrapped to 246.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - start
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - start
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys. After each character its key is
                // rotated right by 3 within 8 bits and XORed with the decoded character; for
                // example, key 11 rotates to 97 before the XOR. Each output character therefore
                // depends on every earlier character of the same parity.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Writes are not synchronized, so two threads may both decode the same slot; each
                // stores an equal interned string.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
