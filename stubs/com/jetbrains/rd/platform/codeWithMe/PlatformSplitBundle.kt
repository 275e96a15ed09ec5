// Stand-in for the platform's message bundle: there are no bundle files here, a message is its key.
package com.jetbrains.rd.platform.codeWithMe

object PlatformSplitBundle {
  fun message(key: String, vararg params: Any): String = key
}
