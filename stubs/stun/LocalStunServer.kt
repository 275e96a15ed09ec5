// Stand-in for a STUN server, which can't be had here: on a loopback UDP port it answers each
// binding request with a binding response that carries the sender's address (XOR-MAPPED-ADDRESS),
// encoded with ice4j. Pass `silent = true` for a server that reads requests and never answers.
package stun

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import kotlin.concurrent.thread
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.stack.StunStack

class LocalStunServer(private val silent: Boolean = false) : AutoCloseable {
  private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  private val stunStack = StunStack()
  val port: Int get() = socket.localPort

  @Volatile
  var requests: Int = 0
    private set

  private val receiver = thread(isDaemon = true, name = "Local STUN server") {
    val buffer = ByteArray(2048)
    while (!socket.isClosed) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      }
      catch (e: SocketException) {
        break
      }
      val request = runCatching { Message.decode(packet.data, 0, packet.length) }.getOrNull() as? Request ?: continue
      requests++
      if (silent || request.messageType != Message.BINDING_REQUEST) continue
      val sender = TransportAddress(packet.address, packet.port, Transport.UDP)
      val response = MessageFactory.createBindingResponse(request, sender)
      response.setTransactionID(request.transactionID)
      val bytes = response.encode(stunStack)
      socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
    }
  }

  override fun close() {
    socket.close()
    receiver.join(1000)
  }
}
