package com.intellij.platform.split.connection.network.turn.message.request

import org.ice4j.message.Message

internal class TurnRequestOnSuccessResponseClosure : suspend (Message) -> Message {

  // Hands the success response on unchanged.
  override suspend fun invoke(message: Message): Message {
    return message
  }
}
