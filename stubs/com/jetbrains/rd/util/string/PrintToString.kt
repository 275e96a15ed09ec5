// Stand-in for the rd framework's printToString.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = toString()
