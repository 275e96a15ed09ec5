package com.intellij.platform.split.connection.state

import kotlinx.coroutines.CoroutineScope

/**
 * Lambda that collects the tracker's state events into a [StateEmitter].
 */
private class SharedFlowCollectLambda(private val tracker: ConnectionStateTracker) {
  suspend operator fun invoke(coroutineScope: CoroutineScope) {
    tracker.stateEvents.collect(StateEmitter(tracker))
  }
}
