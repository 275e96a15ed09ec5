// Stand-in for the rd framework's default error logger: writes to stderr.
package com.jetbrains.rd.util

interface ILog {
  val category: String
}

object RdDefaultErrorLoggerHolder {
  val defaultErrorLogger: ILog = object : ILog {
    override val category = "rd"
  }
}

fun ILog.error(message: String?, throwable: Throwable? = null) {
  System.err.println("ERROR [$category] ${message ?: ""}" + (throwable?.let { " : $it" } ?: ""))
}
