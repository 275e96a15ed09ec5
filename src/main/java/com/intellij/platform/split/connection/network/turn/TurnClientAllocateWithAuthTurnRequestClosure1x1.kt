package com.intellij.platform.split.connection.network.turn

import org.ice4j.message.Message

/** Activates the allocation from a successful authenticated allocate response and passes the response on. */
internal class TurnClientAllocateWithAuthTurnRequestClosure1x1(private val turnClient: TurnClient) : suspend (Message) -> Message {
  override suspend fun invoke(responseMessage: Message): Message {
    turnClient.activateAllocationFromSuccessResponse(responseMessage)
    return responseMessage
  }
}
