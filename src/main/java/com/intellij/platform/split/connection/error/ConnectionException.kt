/*
 * An exception that carries a message, which may be null, and takes no cause.
 */
package com.intellij.platform.split.connection.error

class ConnectionException(message: String?) : Exception(message)
