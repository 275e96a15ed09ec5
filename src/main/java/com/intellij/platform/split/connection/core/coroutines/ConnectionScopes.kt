/*
 * Provides one process-wide coroutine scope on the IO dispatcher for connection attempts, plus a
 * shared context that names its coroutines "connection".
 */
package com.intellij.platform.split.connection.core.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The scope that connection attempts run in. */
class ConnectionScopes private constructor() {
  /**
   * SupervisorJob keeps one failed attempt from cancelling the other children of the scope.
   */
  val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  companion object {
    val context: CoroutineContext = Dispatchers.IO + CoroutineName("connection")
    private val instance = ConnectionScopes()
    fun getInstance(): ConnectionScopes = instance
  }
}
