/*
 * Groups AccessLevel helpers: listing its values minus Unknown, and returning AccessLevel's own
 * serializer.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

public object AccessLevelCompanion {
  // Every access level except the Unknown placeholder.
  public fun getKnownValues(): List<AccessLevel> {
    val result: MutableList<AccessLevel> = ArrayList<AccessLevel>()
    // values() yields a fresh array in declaration order, so the result keeps that order.
    for (e in AccessLevel.values()) {
      if (e != AccessLevel.Unknown) {
        result.add(e)
      }
    }
    return result
  }

  public fun serializer(): KSerializer<AccessLevel> = AccessLevel.serializer()
}
