package com.intellij.platform.split.connection.session

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow

/**
 * A thread-safe observable property holding a [ConnectionState], which validates state transitions
 * and notifies observers of state changes.
 */
class ObservableProperty : IProperty<ConnectionState>, IPropertyViewWithFlow<ConnectionState> {
  private val lock = ReentrantLock()
  private val changeSignal = Signal<ConnectionState>()
  private var _state: ConnectionState = ConnectingState

  override var value: ConnectionState
    get() = _state
    set(newValue) {
      if (updateValue(newValue)) {
        changeSignal.fire(newValue)
      }
    }

  override fun set(newValue: ConnectionState) {
    value = newValue
  }

  override val change: ISource<ConnectionState>
    get() = changeSignal

  /**
   * Attempts to set a new value for the property.
   *
   * The value is only updated while the current state is [ConnectingState] or [ConnectedState];
   * observers are notified if the state was changed.
   *
   * @param newValue The new state to set
   * @return `true` if the state was successfully changed, `false` otherwise
   * @throws IllegalStateException if the state transition is invalid
   */
  fun trySetValue(newValue: ConnectionState): Boolean {
    val result: Boolean
    lock.withLock {
      result = if (_state == ConnectingState || _state == ConnectedState) {
        updateValue(newValue)
      }
      else {
        return false
      }
    }

    if (result) {
      changeSignal.fire(newValue)
    }

    return result
  }

  /**
   * Sets the new value and executes the provided block if the state transition was successful.
   *
   * @param newValue The new state to set
   * @param block The action to execute after successful state transition
   */
  fun setValueAndRun(newValue: ConnectionState, block: () -> Unit) {
    if (!trySetValue(newValue)) return

    block()
  }

  /**
   * Internal method to update the state value according to transition rules.
   * This method performs the actual state change without checking the initial state condition.
   *
   * @param newValue The new state to set
   * @return `true` if the state was changed, `false` if no change occurred
   * @throws IllegalStateException if the state transition violates the transition rules
   */
  private fun updateValue(newValue: ConnectionState): Boolean {
    val messageKey = 119758285591435L.toInt()

    lock.withLock {
      if (_state == newValue) {
        return false
      }

      if (newValue == ConnectingState) {
        throw IllegalStateException(decrypt(-1712470646, 1712487978, messageKey) + _state + decrypt(-1712470643, 1712485736, messageKey))
      }

      when (_state) {
        is DeclinedWireState -> {
          _state = when (newValue) {
            is ConnectingState -> throw IllegalStateException(decrypt(-1712470644, -1712486600, messageKey))
            is FailedConnectionState -> throw IllegalStateException(decrypt(-1712470641, 1712479734, messageKey) + _state + decrypt(-1712470642, 1712461166, messageKey) + newValue)
            is ConnectedState -> throw IllegalStateException(decrypt(-1712470655, -1712457164, messageKey) + _state + decrypt(-1712470656, -1712463927, messageKey) + newValue)
            is DeclinedWireState, is ClosedState -> return false
          }
        }
        is FailedConnectionState -> {
          _state = when (newValue) {
            is ConnectingState -> throw IllegalStateException(decrypt(-1712470653, -1712470682, messageKey))
            is DeclinedWireState -> throw IllegalStateException(decrypt(-1712470655, -1712457164, messageKey) + _state + decrypt(-1712470656, -1712463927, messageKey) + newValue)
            is ConnectedState -> throw IllegalStateException(decrypt(-1712470655, -1712457164, messageKey) + _state + decrypt(-1712470656, -1712463927, messageKey) + newValue)
            is ClosedState, is FailedConnectionState -> return false
          }
        }
        is ClosedState -> {
          _state = when (newValue) {
            is ConnectingState -> throw IllegalStateException(decrypt(-1712470653, -1712470682, messageKey))
            is DeclinedWireState -> throw IllegalStateException(decrypt(-1712470655, -1712457164, messageKey) + _state + decrypt(-1712470656, -1712463927, messageKey) + newValue)
            is FailedConnectionState -> throw IllegalStateException(decrypt(-1712470655, -1712457164, messageKey) + _state + decrypt(-1712470656, -1712463927, messageKey) + newValue)
            is ClosedState -> return false
            is ConnectedState -> throw IllegalStateException(decrypt(-1712470655, -1712457164, messageKey) + _state + decrypt(-1712470656, -1712463927, messageKey) + newValue)
          }
        }
        else -> Unit
      }

      _state = newValue
      return true
    }
  }

  /**
   * Installs property handler at "Lifetime" that is called immediately and on every change of value.
   */
  override fun advise(lifetime: Lifetime, handler: (ConnectionState) -> Unit) {
    if (!lifetime.isAlive) return

    lock.withLock {
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  /**
   * Resets the property to its initial [ConnectingState].
   * This method safely resets the state value without notifying observers.
   */
  fun reset() {
    lock.withLock {
      this._state = ConnectingState
    }
  }

  /**
   * Converts this property to a Flow of state changes.
   *
   * @return A Flow that emits state changes
   */
  override fun asFlow(): Flow<ConnectionState> {
    return flow {
      channelFlow {
        val collectorLifetime = LifetimeDefinition()
        advise(collectorLifetime) { state: ConnectionState ->
          trySend(state)
        }
        // the handler stays until the collector is cancelled or finishes
        awaitClose { collectorLifetime.terminate() }
      }
        .collect { value ->
          emit(value)
        }
    }
  }

  companion object {
    /** Whether the connection is still connecting or connected. */
    fun isActive(property: ObservableProperty): Boolean = property.value.let { it == ConnectingState || it == ConnectedState }

    /** Whether the connection is connected. */
    fun isConnected(property: ObservableProperty): Boolean = property.value == ConnectedState

    private val CHUNK_MASK = intArrayOf(38, 43, 43, 20, 49, 73, 16)

    private val DECODE_TABLE = intArrayOf(
      44, 151, 24, 3, 10, 176, 2, 245, 39, 177,
      52, 79, 14, 87, 119, 98, 183, 159, 193, 160,
      61, 34, 211, 199, 78, 33, 242, 17, 248, 106,
      150, 254, 139, 47, 185, 230, 120, 59, 69, 7,
      122, 81, 58, 55, 244, 67, 110, 36, 51, 231,
      209, 237, 235, 16, 217, 178, 90, 71, 72, 11,
      18, 212, 172, 77, 8, 179, 181, 53, 147, 102,
      143, 9, 50, 56, 200, 164, 41, 208, 74, 46,
      232, 148, 123, 220, 186, 76, 31, 251, 73, 233,
      92, 128, 84, 227, 168, 133, 247, 23, 239, 83,
      125, 113, 228, 45, 22, 218, 15, 161, 152, 85,
      62, 207, 114, 6, 196, 112, 154, 155, 116, 135,
      195, 70, 197, 138, 4, 201, 173, 25, 95, 65,
      103, 184, 156, 38, 13, 101, 191, 131, 203, 144,
      43, 221, 246, 222, 223, 252, 49, 29, 141, 32,
      66, 213, 182, 174, 253, 234, 127, 187, 124, 198,
      89, 229, 225, 163, 214, 104, 37, 236, 140, 204,
      146, 35, 115, 97, 57, 165, 153, 91, 28, 118,
      64, 19, 206, 224, 170, 108, 243, 250, 54, 134,
      121, 158, 30, 145, 162, 88, 192, 175, 126, 188,
      96, 180, 68, 132, 149, 99, 219, 215, 136, 194,
      111, 169, 5, 48, 63, 167, 189, 109, 166, 105,
      129, 26, 75, 157, 42, 240, 86, 100, 226, 117,
      202, 171, 21, 40, 1, 27, 216, 0, 241, 205,
      60, 80, 238, 82, 255, 130, 249, 107, 137, 12,
      190, 210, 93, 142, 94, 20
    )

    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Splits the encoded data into length-prefixed chunks and unmasks each of them.
    init {
      val strings = arrayOfNulls<String>(13)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var position = -1
      var chunkKey = 71
      var lastPart = false
      while (true) {
        position++
        if (data.isEmpty()) break // an empty blob unpacks to no entries
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (charIndex in chars.indices) {
          chars[charIndex] = (chars[charIndex].code xor (chunkKey xor CHUNK_MASK[charIndex % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (lastPart) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = 8
        position = -1
        chunkKey = 39
        lastPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(13)
    }

    // Lazily decodes and caches the string selected by the given codes.
    private fun decrypt(indexCode: Int, keyCode: Int, salt: Int): String {
      val index = (indexCode xor salt xor 0xffff9602.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = (encodedStrings[index] ?: return "").toCharArray()
        val shift = DECODE_TABLE[chars[0].code and 0xff]
        val mixed = keyCode xor salt
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
