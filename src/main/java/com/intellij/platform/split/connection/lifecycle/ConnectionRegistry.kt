/*
 * Declares a singleton object that has no state or members.
 */
package com.intellij.platform.split.connection.lifecycle

object ConnectionRegistry {

}
