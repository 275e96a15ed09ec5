/*
 * Keeps a channel number and peer address and, when invoked with a response message, updates the
 * client's record for that pair and then returns the message itself, unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.intellij.platform.split.connection.network.turn.data.ChannelState
import org.ice4j.TransportAddress
import org.ice4j.message.Message

/** Marks the bound channel as active and refreshes its lifetime once the ChannelBind with nonce succeeded. */
internal class TurnClientChannelBindWithNonceRequestClosure1x1(private val turnClient: TurnClient, private val channelNumber: Char, private val peerAddress: TransportAddress) : suspend (Message) -> Message {
  override suspend fun invoke(responseMessage: Message): Message {
    val channelInfo: ChannelInfo =
      turnClient.getOrPutChannelInfo(
        channelNumber,
        peerAddress
      )
    channelInfo.state.set(ChannelState.ACTIVE)
    // The lifetime refresh runs after the state change, so the record is already marked active
    // when it is refreshed.
    channelInfo.updateChannelLifetimeFromNow()
    return responseMessage
  }
}
