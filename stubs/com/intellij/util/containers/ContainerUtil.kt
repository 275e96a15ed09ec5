// Stand-in for the IDE platform's concurrent list.
package com.intellij.util.containers

import java.util.concurrent.CopyOnWriteArrayList

class ConcurrentList<E> : CopyOnWriteArrayList<E>()

object ContainerUtil {
  @JvmStatic
  fun <E> createConcurrentList(): ConcurrentList<E> = ConcurrentList()
}
