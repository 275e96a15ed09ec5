/*
 * Finds the public NAT-mapped address of a datagram socket by asking STUN/TURN servers.
 * getStunnedAddress calls maintainStunServerConnection once per server, all on one nested
 * lifetime. Each call starts a daemon thread that resends a binding request carrying a
 * CHANGE-REQUEST attribute every pingDelay. addStunPacketsHandler decodes replies arriving from
 * that server's address and completes the call's future with the mapped address. The first future
 * to deliver an address wins, and ending the nested lifetime stops every send loop and packet
 * subscription.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack

object StunConnector {
  private val logger = Logger.getInstance(javaClass)

  /**
   * Shared by all sending threads; in this code it is only used to encode requests.
   */
  private val stunStack: StunStack = StunStack()

  /**
   * Returns a completable future that completes when a NAT mapping is obtained; binding requests keep being sent to the STUN server to keep the NAT mapping open
   * */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    // Completed by the packet handler on every reply, but only the first call sets the value
    // because later complete calls are ignored.
    val result = CompletableFuture<InetSocketAddress>()

    val threadName = "SendingThurn toScreenCapturer ${socket.localAddress}"
    // The logic to keep the NAT router open runs synchronously in a dedicated thread
    val runningSendingThread = thread(isDaemon = true, name = threadName) {
      try {
        logger.info("Connecting to Stun/TURN server $stunTurnUrl")
        // The name lookup runs on the sending thread, so a slow DNS lookup does not block the
        // caller; a lookup failure reaches the Throwable catch below.
        val remoteServerAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)

        if (lifetime.isNotAlive) {
          logger.debug("$threadName lifetime already terminated when starting the thread")
          return@thread
        }

        // Set up the NAT listener
        addStunPacketsHandler(lifetime = lifetime, socketWrapper = socket, stunTurnUrl = stunTurnUrl, handler = { inetAddress ->
          result.complete(inetAddress)
        })

        val natRequest = TurnRequestCreator.create(protocol = "Symmetric Nat") {
          MessageFactory.createBindingRequest().also { request ->
            request.putAttribute(AttributeFactory.createChangeRequestAttribute())
          }
        }

        // Encoded once and resent unchanged on each iteration, which keeps the NAT mapping alive.
        val encodedNatRequest: ByteArray = natRequest.encode(stunStack)

        // Keep-alive the STUN server connection
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) logger.trace("Send ${stunTurnUrl.protocol.name} message from ${socket.localAddress} to stun/turn server: $remoteServerAddress")
          try {
            socket.send(encodedNatRequest, remoteServerAddress)
          }
          catch (t: Throwable) {
            logger.debug("Send ${stunTurnUrl.protocol.name} message from ${socket.localAddress} to stun/turn server: $remoteServerAddress does not work with error: ${t.message}", t)
          }
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        if (logger.isTraceEnabled) logger.trace("$threadName thread was interrupted")
      }
      catch (t: Throwable) {
        logger.error("$threadName issue: ${t.message}", t)
      }
    }
    // The loop notices the ended lifetime within about one pingDelay, for example 1 s by default,
    // and this handler joins the thread through ThreadUtil.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(runningSendingThread)
    }
    return result
  }

  /**
   * * Returns the first successfully obtained NAT address *
   */
  suspend fun getStunnedAddress(lifetime: Lifetime, servers: List<StunTurnUrl>, socket: IDatagramSocketWrapper, timeout: Duration = Duration.ofSeconds(4)): InetSocketAddress? {
    // Connect with all the available STUN servers
    val getStunnedAddressStartTime = System.currentTimeMillis()
    // Shared by all attempts; whichever server answers first completes it, and later completions
    // have no effect.
    val firstRespondedServerFuture = CompletableFuture<InetSocketAddress?>()
    // Owns every attempt started below, so terminating it in finally stops all threads and
    // handlers once this call returns.
    val sessionLifetime = lifetime.createNested()
    try {
      val attemptsLifetime = sessionLifetime.lifetime
      val attemptsToObtainNats = buildList {
        for (stunServer in servers) {
          logger.debug { "Retrieving NAT address from: $stunServer" }
          val attemptToObtainNat = maintainStunServerConnection(lifetime = attemptsLifetime, socket = socket, stunTurnUrl = stunServer)
          add(attemptToObtainNat.whenComplete { stunnedAddress, throwable ->
            if (logger.isTraceEnabled) logger.trace("Nat mapping obtained: $stunnedAddress")
            if (throwable != null) {
              logger.error("Unable to obtain NAT mapping from $stunServer", throwable)
            }
            else {
              logger.info("Nat address: $stunnedAddress obtained from $stunServer in ${System.currentTimeMillis() - getStunnedAddressStartTime} ms")
              firstRespondedServerFuture.complete(stunnedAddress)
            }
          })
        }
      }

      // allOf completes exceptionally only if some attempt fails exceptionally, and the result is
      // then null. If no server replies, allOf never completes and the timeout decides.
      CompletableFuture.allOf(*attemptsToObtainNats.toTypedArray()).whenComplete { _, throwable ->
        if (throwable != null) {
          firstRespondedServerFuture.complete(null)
        }
      }

      val stunnedAddress: InetSocketAddress? = try {
        // With the default 4-second timeout, a first reply after 1.2 s is returned, while no reply
        // by 4 s gives null.
        withTimeout(timeout) {
          firstRespondedServerFuture.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        logger.info("Unable to obtain NAT mapping in allotted time: ${Formats.formatDuration(timeout)}")
        null
      }
      if (stunnedAddress == null) {
        logger.info("Cannot obtain NAT address from $servers")
      }
      return stunnedAddress
    }
    finally {
      // Runs on normal return, timeout or coroutine cancellation alike.
      sessionLifetime.terminate()
    }
  }

  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit,
  ) {
    // One flag per registration, so only the first mapped address from this server is logged at
    // info level.
    var loggedMappedAddress = false
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)) { packetBytes ->
      val responseMessage: Message = try {
        // A packet that cannot be decoded is logged and dropped, and the handler keeps listening.
        Message.decode(packetBytes, 0, packetBytes.size)
      }
      catch (e: StunException) {
        logger.warn("Unable to respond to Stun packet", e)
        return@adviseOnSpecificAddressPackets
      }

      // Use the MAPPED-ADDRESS attribute if present, otherwise let the TURN attribute collector find the mapped address
      val mappedAddressInjected: TransportAddress? = (responseMessage.getAttribute(Attribute.MAPPED_ADDRESS) as? MappedAddressAttribute)?.address
      // Without a MAPPED-ADDRESS attribute, the TURN collector extracts the mapped address from
      // the other attributes.
      val mappedAddress: TransportAddress = mappedAddressInjected ?: TurnAttributeCollector.getMappedAddress(responseMessage)

      val address = InetSocketAddress(mappedAddress.address, mappedAddress.port)
      if (!loggedMappedAddress) {
        logger.info("Nat address obtained from ${stunTurnUrl.protocol.name} server: $address")
        loggedMappedAddress = true
      }
      else if (logger.isTraceEnabled) logger.trace("${stunTurnUrl.protocol.name} server: $address")
      handler(address)
    }
  }

}
