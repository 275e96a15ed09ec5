package com.intellij.platform.split.connection.network.turn.message.request

import org.ice4j.message.Message

internal class TurnRequestOnErrorResponseClosure : suspend (Message) -> Message {

  // Hands the error response on unchanged.
  override suspend fun invoke(message: Message): Message {
    return message
  }
}
