package com.intellij.platform.split.connection.lifecycle

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.session.ConnectionState
import com.intellij.platform.split.connection.session.ObservableProperty
import java.nio.channels.ByteChannel

internal val logger: Logger = Logger.getInstance(ChannelEndpoint::class.java)

/** A named connection that can be closed. */
interface Connection {
  val name: String
  fun close()
}

/** A named end of a byte channel. */
interface ChannelEndpoint {
  val name: String
  val byteChannel: ByteChannel
}

/** A channel end whose connection state can be observed. */
interface EndpointWithState : ChannelEndpoint {
  val connected: ObservableProperty
}

object ConnectionFlags {
  /** Non-zero when connections check their arguments; the system property "connection.validation" sets it. */
  fun validationFlag(): Int = Integer.getInteger("connection.validation", 1)
}

fun describeTransition(prev: ConnectionState?, new: ConnectionState): String =
  if (prev == null) "state: $new" else "state: $prev -> $new"
