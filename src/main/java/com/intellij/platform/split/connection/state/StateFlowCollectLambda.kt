package com.intellij.platform.split.connection.state

import kotlinx.coroutines.CoroutineScope

/**
 * Lambda that collects the tracker's shared state flow into a [StateCollector].
 */
private class StateFlowCollectLambda(private val tracker: ConnectionStateTracker) {
  suspend operator fun invoke(coroutineScope: CoroutineScope) {
    tracker.stateSharedFlow.collect(StateCollector(tracker))
  }
}
