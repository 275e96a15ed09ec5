package com.intellij.platform.split.connection.network.turn.message.request

import org.ice4j.message.Message
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID

/** A STUN/TURN request ready to be sent. */
class TurnRequest(val protocol: String, val message: Message) {
  /** The request's bytes, encoded by ice4j under a new transaction id when it has none. */
  fun encode(stunStack: StunStack): ByteArray {
    if (message.transactionID == null) message.setTransactionID(TransactionID.createNewTransactionID().bytes)
    return message.encode(stunStack)
  }
}

object TurnRequestCreator {
  fun create(protocol: String, message: () -> Message): TurnRequest = TurnRequest(protocol, message())
}
