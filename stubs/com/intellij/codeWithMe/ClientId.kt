// Stand-in for the host's client id type.
package com.intellij.codeWithMe

data class ClientId(val value: String)
