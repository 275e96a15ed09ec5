/*
 * Callable action that connects the registry, passing the registry's own lifetime and expiration.
 */
package com.intellij.platform.split.connection.registry

import kotlinx.coroutines.CoroutineScope

internal class ConnectAction(private val registry: ClientWireRegistry) {
  suspend operator fun invoke(scope: CoroutineScope) {
    registry.connect(registry.lifetime, registry.expiration)
  }
}
