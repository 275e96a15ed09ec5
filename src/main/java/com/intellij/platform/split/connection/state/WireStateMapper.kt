/*
 * Converts a session-level connection state into the ConnectionStateKind used by the comms state
 * layer. Connecting, connected and closed states map to plain kinds, while failed and declined
 * states pass their tag into the resulting kind.
 */
package com.intellij.platform.split.connection.state

import com.intellij.platform.split.connection.session.ClosedState
import com.intellij.platform.split.connection.session.ConnectedState
import com.intellij.platform.split.connection.session.ConnectingState
import com.intellij.platform.split.connection.session.ConnectionState
import com.intellij.platform.split.connection.session.DeclinedWireState
import com.intellij.platform.split.connection.session.FailedConnectionState
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import org.jetbrains.annotations.ApiStatus

/**
 * The when has no else branch, so it compiles only while these five cases cover every
 * ConnectionState subtype. Adding a new subtype breaks compilation here until it gets a mapping.
 */
@ApiStatus.Internal
fun toConnectionStateKind(wireState: ConnectionState): ConnectionStateKind =
  when (wireState) {
    is ConnectingState -> ConnectionStateKind.Connecting
    is ConnectedState -> ConnectionStateKind.Connected
    is ClosedState -> ConnectionStateKind.Closed
    is FailedConnectionState -> ConnectionStateKind.Faulted(wireState.tag)
    is DeclinedWireState -> ConnectionStateKind.Declined(wireState.tag)
  }
