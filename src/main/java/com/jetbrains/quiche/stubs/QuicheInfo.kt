package com.jetbrains.quiche.stubs

import com.sun.jna.Pointer
import com.sun.jna.Structure

/** quiche's recv_info: the addresses a datagram came from and arrived at. */
@Suppress("ClassName", "PropertyName")
@Structure.FieldOrder("from", "from_len", "to", "to_len")
class quiche_recv_info() : Structure() {
  @JvmField var from: Pointer? = null
  @JvmField var from_len: Int = 0
  @JvmField var to: Pointer? = null
  @JvmField var to_len: Int = 0

  constructor(from: Pointer, fromLength: Int, to: Pointer, toLength: Int) : this() {
    this.from = from
    this.from_len = fromLength
    this.to = to
    this.to_len = toLength
    write()
  }
}

/** quiche's send_info, filled in by quiche_conn_send over [memory]: the addresses and the time to send at. */
@Suppress("ClassName", "PropertyName")
@Structure.FieldOrder("from", "from_len", "to", "to_len", "at_sec", "at_nsec")
class quiche_send_info(memory: Pointer) : Structure(memory) {
  @JvmField var from: ByteArray = ByteArray(128)
  @JvmField var from_len: Int = 0
  @JvmField var to: ByteArray = ByteArray(128)
  @JvmField var to_len: Int = 0
  @JvmField var at_sec: Long = 0
  @JvmField var at_nsec: Long = 0
}
