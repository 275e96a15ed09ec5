/*
 * Forwards each ConnectionStateKind that a flow emits straight to the tracker's applyState, with
 * no filtering.
 */
package com.intellij.platform.split.connection.state

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for state flow that directly applies state.
 */
internal class StateCollector(private val tracker: ConnectionStateTracker) : FlowCollector<ConnectionStateKind> {
  override suspend fun emit(value: ConnectionStateKind) {
    tracker.applyState(value)
  }
}
