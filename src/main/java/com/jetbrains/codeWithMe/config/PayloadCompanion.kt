/*
 * Returns PayloadSerializer.INSTANCE as Payload's serializer, the same object on every call.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

public object PayloadCompanion {
  public fun serializer(): KSerializer<Payload> = PayloadSerializer.INSTANCE
}
