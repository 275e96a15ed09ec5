/*
 * An exception that requires a non-null message and takes no cause.
 */
package com.intellij.platform.split.connection.error

class ConnectionStateException(message: String) : Exception(message)
