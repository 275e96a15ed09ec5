/*
 * Reads, from a STUN response, the public address the server saw, taken from ice4j's
 * XOR-MAPPED-ADDRESS attribute.
 */
package com.intellij.platform.split.connection.network.turn.attribute

import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.XorMappedAddressAttribute
import org.ice4j.message.Message

object TurnAttributeCollector {
  /** The address of the response's XOR-MAPPED-ADDRESS, un-xored with its transaction id. */
  fun getMappedAddress(message: Message): TransportAddress {
    // A message without that attribute, or with an attribute of another class under that type,
    // throws IllegalArgumentException and does not return null.
    val attribute = message.getAttribute(Attribute.XOR_MAPPED_ADDRESS) as? XorMappedAddressAttribute
                    ?: throw IllegalArgumentException("no XOR-MAPPED-ADDRESS in $message")
    return attribute.getAddress(message.transactionID)
  }
}
