/*
 * Returns Message2Serializer.INSTANCE as Message2's serializer, the same object on every call.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

public object Message2Companion {
  public fun serializer(): KSerializer<Message2> = Message2Serializer.INSTANCE
}
