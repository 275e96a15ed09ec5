/*
 * Declares a class that no code outside it can create, because its only constructor is private.
 */
package com.intellij.platform.split.connection.state

class NonInstantiable private constructor()
