/*
 * Declares the contract of a frame transport and small named holders for flows and channels. A
 * transport is started first. Frames are then written, received one at a time, or delivered to
 * lifetime-bound subscribers chosen by a filter, and errors go to their own subscribers. close
 * ends the transport.
 */
package com.intellij.platform.split.connection.io

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.impl.io.frame.ConnectionFrame
import com.intellij.platform.split.connection.impl.io.frame.Frame
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow

/** A transport of frames. */
interface Transport2 {
  val name: String
  fun start()
  fun writeFrame(frame: Frame)
  /**
   * Suspends until the next connection frame arrives. ClientSession's handshake reads the peer's
   * answer through this call.
   */
  suspend fun receiveFrame(): ConnectionFrame
  fun subscribe(lifetime: Lifetime, filter: (Frame) -> Boolean, handler: (Frame) -> Unit)
  fun subscribeErrors(lifetime: Lifetime, handler: (Throwable) -> Unit)
  fun close()
}

internal class SharedFlowWrapper<T>(val name: String, val flow: MutableSharedFlow<T>)

internal class ChannelWrapper<T>(val name: String, val channel: Channel<T>)

internal object LoggerFactory {
  private val logger = Logger.getInstance("io")
  fun getLogger(): Logger = logger
}
