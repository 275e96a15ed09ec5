// Stand-in for the IDE platform's UI dispatcher and modality: one daemon thread plays the UI thread.
package com.intellij.openapi.application

import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

private val edtDispatcher: CoroutineDispatcher =
  Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = edtDispatcher

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()
    fun any(): ModalityState = ANY
  }
}

/**
 * Returns an empty context, so no modality travels with the coroutine, unlike the platform, whose
 * element carries the modality state.
 */
@Suppress("UnusedReceiverParameter")
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
