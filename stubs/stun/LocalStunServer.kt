// Stand-in for a STUN server, which can't be had here: on a loopback UDP port it answers each
// binding request with a binding response that carries the sender's address (XOR-MAPPED-ADDRESS),
// encoded with ice4j. Pass `silent = true` for a server that reads requests and never answers.
package stun

import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.stack.StunStack

class LocalStunServer(private val silent: Boolean = false) : AutoCloseable {
  private val lifetime = LifetimeDefinition()
  private val socket = DatagramSocketWrapper(lifetime, DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)))
  private val stunStack = StunStack()
  val port: Int get() = socket.localAddress!!.port

  @Volatile
  var requests: Int = 0
    private set

  init {
    socket.adviseOnRemainingPackets(lifetime) { sender, bytes ->
      val request = runCatching { Message.decode(bytes, 0, bytes.size) }.getOrNull() as? Request
      if (request != null) answer(sender, request)
    }
  }

  private fun answer(sender: InetSocketAddress, request: Request) {
    requests++
    if (silent || request.messageType != Message.BINDING_REQUEST) return
    val response = MessageFactory.createBindingResponse(request, TransportAddress(sender.address, sender.port, Transport.UDP))
    response.setTransactionID(request.transactionID)
    socket.send(response.encode(stunStack), sender)
  }

  override fun close() {
    lifetime.terminate()
  }
}
