/*
 * Runs one client QUIC connection through the quiche native library on its own daemon thread.
 * Socket callbacks queue datagrams from the peer and drop a token into wakeupQueue. Each loop pass
 * then waits for a token or the quiche timer, feeds the queued datagrams to quiche and updates the
 * connected state. It also drains readable streams into receivedQueue, writes toSendQueue onto
 * stream 4 and flushes quiche's outgoing packets to the socket. The connection is created in init
 * before the thread starts and is freed only in the thread's finally block. A companion table of
 * encoded strings supplies the log and protocol texts, decoded on first use.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.QuicheCommon.isQuicheErrDone
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toBoolean
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toByte
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toNativeSize
import com.intellij.platform.split.connection.session.ClosedState
import com.intellij.platform.split.connection.session.ConnectedState
import com.intellij.platform.split.connection.session.ConnectingState
import com.intellij.platform.split.connection.session.FailedConnectionState
import com.intellij.platform.split.connection.session.ObservableProperty
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Owns the quiche connection for one peer; its lifetime controls the subscriptions, the worker
 * thread and the final ClosedState.
 */
class QuicClientStreamTransport(
    private val lifetime: Lifetime,
    private val localSocket: IDatagramSocketWrapper,
    private val peer: InetSocketAddress,
    private val hostName: String,
    private val idleTimeout: Duration,
) : QuicStreamTransport() {

    /**
     * Decoded prefix plus the peer address; every log line of this transport starts with it.
     */
    override val name: String = decryptString(848547180 + 6721, 848547180 + 40, 48065827565485L.toInt()) + peer

    /**
     * Set by the worker thread as the handshake and stream events happen: Connecting to Connected,
     * then Closed or Failed.
     */
    override val connected: ObservableProperty = ObservableProperty()
    /**
     * Filled on the socket callback thread and drained only by the worker thread, so a blocking
     * queue carries datagrams across the two threads.
     */
    private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
    /**
     * One entry per quiche_conn_stream_recv call, so entries are read chunks rather than the
     * sender's message boundaries, and no stream id is kept.
     */
    override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
    /**
     * Outgoing application bytes; unsent remainders go back to the front so the byte order on the
     * stream is kept.
     */
    override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
    /**
     * Only the presence of a token matters: it ends the worker's timed poll early, and the Boolean
     * value is discarded.
     */
    override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

    /**
     * Fails with a NullPointerException when the socket has no local address; both addresses are
     * converted once and reused for connect and every recv_info.
     */
    private val localSockAddress = localSocket.localAddress!!.getQuicheSockAddr()
    private val peerSockAddr = peer.getQuicheSockAddr()

    /**
     * Assigned in init after the socket callbacks are registered and before the worker thread
     * starts, which is the only code that reads it.
     */
    private val connection: PointerByReference


    init {
        // Logs every state transition while the lifetime lasts.
        connected.adviseWithPrev(lifetime) { previous, current ->
            logger.info(describeStateChange(previous.asNullable, current))
        }


        // Datagrams from the peer are queued for the worker and wake it so they are processed
        // without waiting for the quiche timer.
        localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
            if (logger.isTraceEnabled) logger.trace(name
                    + decryptString(1110687180 + 4933, -1110687180 - 7438, 81807352781090L.toInt()) + peer.printToString()
                    + decryptString(1110687180 + 4932, 1110687180 - 5639, 81807352781090L.toInt()) + datagramBytes.size)
            // The pair is tagged with peer, not read from the packet, since this callback only
            // receives that address.
            socketReceivedDatagrams.add(peer to datagramBytes)
            wakeupQueue.add(true)
        }

        // Datagrams from any other sender are only traced and then dropped.
        localSocket.adviseOnRemainingPackets(lifetime) { sender, datagramBytes ->
            if (logger.isTraceEnabled) logger.trace(this.name
                    + decryptString(68418540 + 597, -68418540 + 13577, 112618405885566L.toInt()) + sender.printToString()
                    + decryptString(68418540 + 608, 68418540 - 29523, 112618405885566L.toInt()) + datagramBytes.size)
        }

        // An initial token makes the first poll return at once, so the first pass can send
        // quiche's first handshake packet without waiting on a timer.
        wakeupQueue.add(true)

        // Datagrams that arrive before the thread starts just wait in socketReceivedDatagrams
        // until its first pass.
        connection = quicConnection()

        if (logger.isTraceEnabled) logger.trace(name + decryptString(848547180 + 6722, 848547180 - 2571, 48065827565485L.toInt()))

        // Daemon, so it does not keep the JVM alive; maximum priority because all network I/O of
        // the connection runs on it.
        val quicThread = thread(isDaemon = true,
                name = decryptString(848547180 + 6723, 848547180 - 19137, 48065827565485L.toInt()) + peer,
                priority = Thread.MAX_PRIORITY) {
            this.quicThread()
        }

        // No wakeup token is added here, so the worker sees the dead lifetime only when its
        // current poll returns, at most one quiche timeout later.
        lifetime.onTermination {
            if (logger.isTraceEnabled) logger.trace(name + decryptString(557047500 - 7651, 557047500 - 7375, 133569744980183L.toInt()))
            ThreadUtil.gracefullyJoinThread(quicThread)
            // Offered after the join, once the worker no longer touches the state.
            connected.trySetValue(ClosedState)
        }
    }

    /**
     * Builds a config with the idle timeout and two application protocol ids, then calls
     * quiche_connect with a random source connection id and both socket addresses.
     */
    private fun quicConnection(): PointerByReference {
        val key = 90208379022830L.toInt()
        // A fresh 16-byte id per connection; its length is passed to quiche separately as a
        // NativeSize.
        val scid = Random.nextBytes(16)

        val config = QuicheConfig()
        config.setCommonSensibleOptions(idleTimeout)
        config.setSupportedProtocols(arrayOf(
                decryptString(1180940700 - 37817, 1180940700 - 34064, key),
                decryptString(1180940700 - 37818, 1180940700 - 17077, key)))

        return Quiche.library.quiche_connect(hostName, scid, NativeSize(scid.size.toLong()),
                localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
                peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize, config.pointer)
    }

    /**
     * Worker loop: wait, feed input, advance timers, update state, read streams, write pending
     * data, flush packets, until the state stops being active or an error is thrown.
     */
    private fun quicThread() {
        val key = 99275775473681L.toInt()
        // 512 bytes of native memory backing quiche_send_info, reused for every send call and
        // zeroed in finally.
        val outMem = Memory(512)
        // an ordinary end of the loop logs another message than an end caused by an exception
        var completed = false
        try {
            // A 64 KiB buffer reused for stream reads and for outgoing packets; each use copies
            // its bytes out before the buffer is written again.
            val packetBuf = ByteBuffer.allocate(65536)
            // Receives the one-byte fin flag from quiche_conn_stream_recv.
            val readFlags = ByteBuffer.allocate(1)

            logger.info(name + decryptString(1901432490 - 40587, -1901432490 + 52825, key))

            // The state is checked here and again after the wait, since it can change while the
            // thread sleeps.
            connectionLoop@ while (ObservableProperty.isActive(connected)) {
                if (logger.isTraceEnabled) {
                    val timeoutMilliseconds = Quiche.library.quiche_conn_timeout_as_millis(connection)
                    logger.trace(name + decryptString(1901432490 - 40594, 1901432490 - 54779, key)
                            + timeoutMilliseconds + decryptString(1901432490 - 40593, -1901432490 + 55619, key))
                }

                // quiche reports "no timer" as an unsigned maximum, which reads negative as a
                // signed Long; any negative value becomes 1 000 000 000 ns, so the loop wakes at
                // least once a second.
                val timeoutInNanoseconds = Quiche.library.quiche_conn_timeout_as_nanos(connection).let {
                    if (it < 0) 1000000000L else it
                }
                // Takes at most one token per pass, so extra tokens just cause further passes with
                // no wait.
                wakeupQueue.poll(timeoutInNanoseconds, TimeUnit.NANOSECONDS)


                // Lifetime end or a state set by another thread stops the loop before any further
                // quiche call.
                if (lifetime.isNotAlive || !ObservableProperty.isActive(connected)) {
                    logger.info(name + decryptString(1901432490 - 40592, 1901432490 - 61826, key) + connected.value
                            + decryptString(1901432490 - 40591, 1901432490 - 46625, key) + lifetime.isAlive)
                    break
                }

                // Drains every queued datagram before on_timeout and the state checks, so they see
                // all input received so far.
                while (true) {
                    val (sender, datagramBytes) = socketReceivedDatagrams.poll() ?: break
                    if (logger.isTraceEnabled) logger.trace(name + decryptString(1901432490 - 40614, -1901432490 + 48883, key)
                            + sender.printToString() + decryptString(1901432490 - 40613, 1901432490 - 56180, key)
                            + datagramBytes.size.toNativeSize())

                    val datagramSizeNative = datagramBytes.size.toNativeSize()
                    // From is the peer and to is the local address, matching how the datagram
                    // arrived.
                    val recvInfo = quiche_recv_info(
                            peerSockAddr.quicheSockAddr, peerSockAddr.size(),
                            localSockAddress.quicheSockAddr, localSockAddress.size())

                    // Each datagram is passed whole; a negative result is an error code handed to
                    // assertQuicheError.
                    val bytesProcessed = Quiche.library.quiche_conn_recv(connection, ByteBuffer.wrap(datagramBytes), datagramSizeNative, recvInfo)
                    QuicheCommon.assertQuicheError(decryptString(1901432490 - 40612, 1901432490 - 46650, key), bytesProcessed.toLong())
                }

                // Called on every pass, including passes woken by a token before the timer
                // expired.
                Quiche.library.quiche_conn_on_timeout(connection)

                // Only Connecting is upgraded; established is checked again below for sending.
                if (connected.value == ConnectingState) {
                    val isEstablished = Quiche.library.quiche_conn_is_established(connection).toBoolean()
                    if (logger.isTraceEnabled) logger.trace(name + decryptString(1901432490 - 40611, 1901301420 + 64120, key) + isEstablished)

                    if (isEstablished) {
                        connected.set(ConnectedState)
                    }
                }

                // A closed connection ends the loop: after a completed handshake it counts as
                // Closed, during the handshake as a failed connection with a QuicTimeoutException.
                val isClosed = Quiche.library.quiche_conn_is_closed(connection).toBoolean()
                if (isClosed) {
                    when (connected.value) {
                        ConnectedState -> {
                            connected.set(ClosedState)
                            break@connectionLoop
                        }
                        ConnectingState -> {
                            connected.set(FailedConnectionState(QuicTimeoutException(decryptString(1901432490 - 40618, -1901432490 + 47975, key))))
                            break@connectionLoop
                        }
                        else -> {}
                    }
                }

                // Streams are read only once the state counts as connected.
                if (ObservableProperty.isConnected(connected)) {
                    // The iterator is native memory and is freed in finally even when a read
                    // throws.
                    val readIterator = Quiche.library.quiche_conn_readable(connection)
                    try {
                        while (true) {
                            val readId = LongByReference()

                            val hasNext = Quiche.library.quiche_stream_iter_next(readIterator, readId).toBoolean()
                            if (!hasNext) break

                            // Reads at most the buffer capacity from each readable stream per
                            // pass; the fin flag lands in readFlags.
                            val recvReturnLength = Quiche.library.quiche_conn_stream_recv(connection, readId.value, packetBuf, packetBuf.capacity().toNativeSize(), readFlags).toLong()
                            QuicheCommon.assertQuicheError(decryptString(1901432490 - 40617, 1901432490 - 47215, key), recvReturnLength)

                            if (logger.isTraceEnabled) logger.trace(name + decryptString(1901432490 - 40616, -1901432490 + 40567, key)
                                    + readId.value + " " + recvReturnLength + decryptString(1901432490 - 40615, 1901432490 - 44503, key))
                            // Copied because packetBuf is reused; e.g. a 300-byte read adds a
                            // 300-byte array.
                            receivedQueue.add(packetBuf.array().copyOf(recvReturnLength.toInt()))

                            // A fin on any stream closes the whole connection as an application
                            // close with code 0 and no reason. A failed close is only logged; the
                            // state still becomes Closed. The send loop below flushes the close in
                            // this same pass, and the loop condition then ends the thread.
                            val isFin = readFlags[0].toBoolean()
                            if (isFin) {
                                logger.info(name + decryptString(1901432490 - 40606, -1901432490 + 64084, key))
                                val quicheCloseResult = Quiche.library.quiche_conn_close(connection, true.toByte(), 0, Pointer.NULL, 0.toNativeSize())
                                if (quicheCloseResult < 0) {
                                    val errorName = QuicheCommon.getQuicheErrorName(quicheCloseResult)
                                    logger.warn(decryptString(1901432490 - 40605, -1901432490 + 57385, key) + errorName)
                                }

                                connected.set(ClosedState)
                                break
                            }
                        }
                    } finally {
                        Quiche.library.quiche_stream_iter_free(readIterator)
                    }
                }

                // Sending is allowed after the handshake or during early data; both are queried
                // fresh after the reads above.
                val isEstablished = Quiche.library.quiche_conn_is_established(connection).toBoolean()
                val isInEarlyData = Quiche.library.quiche_conn_is_in_early_data(connection).toBoolean()

                if (logger.isTraceEnabled) logger.trace(name + decryptString(1901432490 - 40604, 1901432490 - 46720, key) + isEstablished
                        + decryptString(1901432490 - 40603, -1901432490 + 60505, key) + isInEarlyData)


                if (isEstablished || isInEarlyData) {
                    toSendQueue.apply {
                        while (true) {
                            val pack = poll() ?: break

                            // Every payload goes to stream 4 without fin. Done means no stream
                            // capacity: the whole pack goes back to the front and this pass stops
                            // writing.
                            val writtenLength = Quiche.library.quiche_conn_stream_send(connection, 4, pack, pack.size.toNativeSize(), false.toByte()).toLong()
                            if (writtenLength.isQuicheErrDone) {
                                if (logger.isTraceEnabled) logger.trace(decryptString(1901432490 - 40610, -1901432490 + 65297, key) + pack.size)
                                addToSendQueue(pack)
                                break
                            }
                            QuicheCommon.assertQuicheError(decryptString(1901432490 - 40609, 1901432490 - 62939, key), writtenLength)
                            // quiche reporting more bytes than given throws, which the Throwable
                            // handler turns into a failed state.
                            if (writtenLength > pack.size) {
                                throw IOException(decryptString(1901432490 - 40608, 1901432490 - 42744, key) + writtenLength
                                        + decryptString(1901432490 - 40607, -1901432490 + 50874, key) + pack.size)
                            }
                            // A partial write requeues the unwritten tail at the front. E.g. 1000
                            // bytes with 600 written requeues bytes 600 to 999, which the next
                            // poll takes at once. A zero-length write stops this pass to avoid
                            // spinning.
                            if (writtenLength < pack.size) {
                                if (logger.isTraceEnabled) logger.trace(name + decryptString(1901432490 - 40566, -1901432490 + 56556, key)
                                        + writtenLength + decryptString(1901432490 - 40565, -1901432490 + 43260, key) + pack.size)
                                addToSendQueue(pack.copyOfRange(writtenLength.toInt(), pack.size))
                                if (writtenLength == 0L) break
                            }
                        }
                    }
                }

                // sends packets until quiche has nothing more to send
                while (true) {
                    // Rewinding only resets the position; quiche writes into the backing memory
                    // from its start.
                    packetBuf.rewind()
                    if (logger.isTraceEnabled) logger.trace(name + decryptString(1901432490 - 40564, 1901432490 - 54721, key)
                            + packetBuf.capacity() + decryptString(1901432490 - 40563, -1901432490 + 57407, key) + packetBuf.printToString())

                    // The destination in sendInfo is not read; every packet goes to peer.
                    val sendInfo = quiche_send_info(outMem)
                    val bytesWritten = Quiche.library.quiche_conn_send(connection, packetBuf, packetBuf.capacity().toNativeSize(), sendInfo).toLong()
                    if (logger.isTraceEnabled) logger.trace(name + decryptString(1901432490 - 40570, 1901432490 - 63718, key)
                            + bytesWritten + decryptString(1901432490 - 40569, -1901432490 + 40951, key))

                    // Done means quiche has nothing more to send, and it is the normal way back to
                    // the outer loop.
                    if (bytesWritten.isQuicheErrDone) {
                        continue@connectionLoop
                    } else {
                        QuicheCommon.assertQuicheError(decryptString(1901432490 - 40568, -1901301420 - 62448, key), bytesWritten)
                    }

                    if (logger.isTraceEnabled) logger.trace(name + decryptString(1901432490 - 40567, -1901432490 + 45560, key)
                            + bytesWritten + decryptString(1901432490 - 40558, 1901432490 - 51030, key))

                    try {
                        if (logger.isTraceEnabled) logger.trace(name + decryptString(1901432490 - 40557, 1901432490 - 53403, key)
                                + bytesWritten + decryptString(1901432490 - 40556, -1901432490 + 56918, key)
                                + localSocket.localAddress.printToString() + decryptString(1901432490 - 40555, -1901432490 + 38149, key)
                                + peer.printToString())
                        // Only the first bytesWritten bytes are sent. A socket IOException is
                        // logged and the loop keeps going without changing state.
                        localSocket.send(packetBuf.array().copyOf(bytesWritten.toInt()), peer)
                    } catch (e: IOException) {
                        logger.warn(name + decryptString(1901432490 - 40560, -1901432490 + 36966, key) + e.message, e)
                    }
                }
            }

            // Reached only when the loop ends by break or by its condition, not by an exception.
            completed = true
        } catch (e: InterruptedException) {
            logger.info(name + decryptString(1901432490 - 40582, -1901432490 + 43472, key))
        } catch (e: Throwable) {
            logger.warn(name + decryptString(1901432490 - 40580, -1901432490 + 48230, key) + e.message, e)
            connected.set(FailedConnectionState(e))
        } finally {
            // The only place the connection is freed; it runs on every exit path, after which
            // nothing uses the pointer.
            Quiche.library.quiche_conn_free(connection)
            outMem.clear()
            val finishedMessage = if (completed) {
                decryptString(1901432490 - 40559, -1901301420 - 65062, key)
            } else {
                decryptString(1901432490 - 40581, -1901432490 + 44293, key)
            }
            logger.info(name + finishedMessage)
        }
    }

    /**
     * Pushes to the front so requeued bytes go out before newer ones, and adds a token so the loop
     * comes round without waiting for the timer.
     */
    private fun addToSendQueue(arr: ByteArray) {
        toSendQueue.addFirst(arr)
        wakeupQueue.add(true)
    }

    /**
     * Holds the encoded text table and its decoder; every decryptString call in the class reads
     * from it.
     */
    companion object {
        /**
         * Two parallel tables of 60 slots: encoded text from init, and decoded text filled on
         * demand.
         */
        private val encryptedStrings = arrayOfNulls<String>(60)
        private val decryptedStrings = arrayOfNulls<String>(60)

        /**
         * Seven values applied in turn, by char position modulo 7, while unpacking.
         */
        private val unpackMask = intArrayOf(122, 38, 33, 31, 10, 54, 58)

        private val substitutionTable = intArrayOf(
                173, 202, 223, 154, 18, 152, 199, 24, 129, 184,
                165, 77, 100, 5, 128, 245, 201, 214, 246, 50,
                111, 134, 16, 61, 22, 160, 135, 33, 46, 7,
                195, 68, 213, 210, 178, 169, 194, 239, 187, 247,
                236, 42, 104, 62, 212, 251, 97, 103, 130, 218,
                65, 63, 76, 28, 126, 105, 3, 139, 131, 109,
                179, 206, 31, 204, 82, 8, 221, 163, 84, 149,
                85, 52, 34, 150, 253, 92, 230, 175, 94, 90,
                227, 20, 224, 243, 115, 93, 35, 124, 241, 6,
                74, 83, 208, 86, 145, 142, 95, 10, 190, 118,
                164, 48, 14, 127, 37, 153, 39, 80, 228, 58,
                21, 53, 229, 177, 59, 114, 108, 67, 40, 1,
                12, 101, 196, 78, 186, 141, 174, 120, 226, 75,
                27, 70, 38, 54, 88, 44, 146, 23, 203, 231,
                158, 87, 252, 91, 81, 112, 110, 151, 43, 45,
                185, 211, 47, 113, 140, 57, 32, 234, 96, 71,
                167, 238, 181, 220, 17, 192, 26, 216, 136, 233,
                172, 72, 147, 143, 180, 102, 225, 207, 240, 119,
                11, 89, 191, 98, 155, 79, 232, 249, 148, 107,
                125, 2, 4, 209, 188, 200, 182, 123, 60, 41,
                137, 13, 132, 197, 193, 99, 0, 36, 168, 138,
                242, 9, 73, 161, 69, 250, 15, 189, 217, 166,
                49, 106, 121, 117, 56, 156, 157, 176, 222, 116,
                133, 215, 162, 159, 244, 170, 66, 171, 205, 144,
                122, 29, 55, 51, 198, 237, 25, 254, 19, 219,
                255, 248, 235, 30, 183, 64)

        /**
         * The second blob continues at the slot count the first call returned, so the two blobs
         * fill consecutive slots.
         */
        init {
            val count = unpackStrings("", 8, 39, 0)
            unpackStrings("", 33, 63, count)
        }

        // splits length-prefixed chunks of the data and stores them, still encoded, from the given table slot on
        private fun unpackStrings(data: String, firstLength: Int, key: Int, start: Int): Int {
            // count is the next free slot and is returned, so callers can chain blobs.
            var count = start
            var position = 0
            var length = firstLength
            if (data.isEmpty()) return count // an empty blob unpacks to no entries
            while (true) {
                // Each char of a chunk is XORed with key XOR the mask value for its position.
                val chars = data.substring(position, position + length).toCharArray()
                for (j in chars.indices) {
                    chars[j] = (chars[j].code xor (key xor unpackMask[j % 7])).toChar()
                }
                // Chunks are stored still encoded; decoding waits for decryptString.
                encryptedStrings[count++] = String(chars).intern()
                position += length
                if (position >= data.length) return count
                // After each chunk, one char holds the length of the next. E.g. firstLength 8
                // takes chars 0 to 7, and char 8 gives the next length.
                length = data[position].code
                position++
            }
        }

        // decodes a string of the table on first use and caches it
        private fun decryptString(id: Int, salt: Int, key: Int): String {
            // The slot index is derived from the id and key and kept to the low 16 bits.
            val index = (id xor key xor 0x805) and 0xffff
            if (decryptedStrings[index] == null) {
                // A slot with no encoded entry yields an empty result, which is not cached.
                val chars = (encryptedStrings[index] ?: return "").toCharArray()
                // The first encoded char selects a table value that offsets both starting keys.
                val shift = substitutionTable[chars[0].code and 0xff]
                // Both keys come from salt XOR key: the low byte for even positions, the second
                // byte for odd ones.
                val mixed = salt xor key
                // The shift is subtracted and wrapped into 0 to 255, e.g. a low byte of 10 minus a
                // shift of 30 gives 236.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys, so each decoded char depends
                // on earlier chars of the same parity.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // This rotates the 8-bit key right by 3 and XORs in the decoded char, e.g.
                        // key 1 rotates to 32 before the XOR.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Cached, so later calls with the same slot skip decoding.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
