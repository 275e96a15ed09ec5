package com.intellij.platform.split.connection.core.settings

/** A setting that holds its default until it is set. */
class Setting<T>(default: T) {
  @Volatile
  var value: T = default

  fun get(): T = value
}
