/*
 * Callable action that reconnects the registry, passing the registry's own lifetime and
 * expiration.
 */
package com.intellij.platform.split.connection.registry

import kotlinx.coroutines.CoroutineScope

internal class ReconnectAction(private val registry: ClientWireRegistry) {
  suspend operator fun invoke(scope: CoroutineScope) {
    registry.reconnect(registry.lifetime, registry.expiration)
  }
}
