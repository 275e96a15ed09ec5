/*
 * A class with a private constructor, so no code outside it can create instances.
 */
package com.intellij.platform.split.connection.creators

class ConnectionDefaults private constructor()
