// Stand-in for the IDE platform's logger: writes to stderr. Debug and trace are on when the system
// property "connection.log" is "debug" or "trace".
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  val isDebugEnabled: Boolean get() = level == "debug" || level == "trace"
  val isTraceEnabled: Boolean get() = level == "trace"

  fun trace(message: String?) { if (isTraceEnabled) write("TRACE", message, null) }
  fun debug(message: String?, t: Throwable? = null) { if (isDebugEnabled) write("DEBUG", message, t) }
  fun info(message: String?) = write("INFO", message, null)
  fun warn(message: String?, t: Throwable? = null) = write("WARN", message, t)
  fun error(message: String?, t: Throwable? = null) = write("ERROR", message, t)

  private fun write(kind: String, message: String?, t: Throwable?) {
    System.err.println("$kind [$category] ${message ?: ""}" + (t?.let { " : $it" } ?: ""))
  }

  companion object {
    private val level: String? get() = System.getProperty("connection.log")
    fun getInstance(category: String): Logger = Logger(category)
    /**
     * The category is the simple class name here, while the platform uses "#" followed by the
     * fully qualified class name.
     */
    fun getInstance(cls: Class<*>): Logger = Logger(cls.simpleName)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}
