/*
 * Tracks a connection's current state as a small state machine and hands each accepted state to
 * subclass code. Callers queue requested states through emitState into stateEvents. A coroutine
 * started in init checks each request against the latest accepted state with isTransitionAllowed
 * and, if it passes, re-emits it on stateFlow. A second coroutine passes every value of stateFlow
 * to applyState. stateFlow starts at NotConnected and replays one value, so awaitState and the
 * checker read the latest state without waiting.
 */
package com.intellij.platform.split.connection.state

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Subclasses supply tag, applyState and disconnect; both collectors run in the given scope and
 * stop when it is cancelled.
 */
public abstract class ConnectionStateTracker(
  protected val scope: CoroutineScope,
) {
  /**
   * Holds accepted states; because it is protected, a subclass emitting here directly skips
   * isTransitionAllowed.
   */
  protected val stateFlow: MutableSharedFlow<ConnectionStateKind> =
    MutableSharedFlow(replay = replay, extraBufferCapacity = bufferSize)
  /**
   * Holds requested states that have not yet been checked.
   */
  internal val stateEvents: MutableSharedFlow<ConnectionStateKind> =
    MutableSharedFlow(replay = replay, extraBufferCapacity = bufferSize)
  public abstract val tag: String
  public abstract suspend fun applyState(state: ConnectionStateKind)
  public abstract suspend fun disconnect(exitCode: Int, message: String?)
  public val stateSharedFlow: SharedFlow<ConnectionStateKind>
    get() = stateFlow.asSharedFlow()

  init {
    // With replay 1, tryEmit stores the value even before any collector exists, so from here on
    // stateFlow.first() returns at once.
    stateFlow.tryEmit(initialState)
    scope.launch {
      stateFlow.collect { state ->
        if (logger.isDebugEnabled) logger.debug("$tag: new state $state")
        // collect runs the lambda for one value at a time, so the next accepted state waits until
        // applyState returns.
        applyState(state)
      }
    }
    scope.launch {
      stateEvents.collect { event ->
        if (logger.isDebugEnabled) logger.debug("$tag: stateEvents state $event")
        // Events are checked one after another against the replayed latest state. For example,
        // with Connected current, a Connected event returns false and is dropped, while a
        // Connecting event is logged as an error but returns true and is emitted.
        if (isTransitionAllowed(stateFlow.first(), event)) stateFlow.emit(event)
      }
    }
  }

  public suspend fun emitState(state: ConnectionStateKind) {
    // emit may suspend once the extra buffer of stateEvents is full.
    if (logger.isDebugEnabled) logger.debug(tag + decrypt(-1961724690 - (-12191).toChar().code, 1961724690 + (-12805).toChar().code, 74438411391819L.toInt()) + state, null)
    stateEvents.emit(state)
  }
  public suspend fun awaitState(): ConnectionStateKind {
    // Returns the latest accepted state from the replay cache, not the next change.
    return stateFlow.first()
  }

  /**
   * Rules in the table below: a request for the current kind returns false, except NotConnected to
   * NotConnected, which throws. Any move into NotConnected throws, and so does leaving Terminated.
   * Pairs routed to logInvalidTransition are logged as errors but still return true, so they are
   * applied.
   */
  private fun isTransitionAllowed(currentValue: ConnectionStateKind, newValue: ConnectionStateKind): Boolean {
    if (logger.isDebugEnabled) logger.debug(tag + decrypt(386263290 + 22243, -386263290 - 24587, 69419942676504L.toInt()) + currentValue + decrypt(386263290 + 22242, 386263290 + 21360, 69419942676504L.toInt()) + newValue, null)
    return when (currentValue) {
      is ConnectionStateKind.Connecting -> when (newValue) {
        is ConnectionStateKind.Connecting -> false
        is ConnectionStateKind.NotConnected -> {
          rejectTransition(currentValue, newValue)
        }

        else -> true
      }

      is ConnectionStateKind.Terminated -> when (newValue) {
        is ConnectionStateKind.Terminated -> false
        else -> {
          // Terminated accepts no other kind; any other request throws.
          rejectTerminatedTransition(currentValue, newValue)
        }

      }

      is ConnectionStateKind.NotConnected -> when (newValue) {
        is ConnectionStateKind.NotConnected -> {
          rejectTransition(currentValue, newValue)
        }

        is ConnectionStateKind.Connecting -> true
        else -> {
          // From NotConnected only Connecting passes without logging; every other kind is logged
          // and accepted.
          logInvalidTransition(currentValue, newValue)
        }

      }

      is ConnectionStateKind.Connected -> when (newValue) {
        is ConnectionStateKind.Connected -> false
        is ConnectionStateKind.NotConnected -> {
          rejectTransition(currentValue, newValue)
        }

        is ConnectionStateKind.Connecting -> {
          logInvalidTransition(currentValue, newValue)
        }

        else -> true
      }

      is ConnectionStateKind.Faulted -> when (newValue) {
        is ConnectionStateKind.Faulted -> false
        is ConnectionStateKind.NotConnected -> {
          rejectTransition(currentValue, newValue)
        }

        is ConnectionStateKind.Connected -> {
          logInvalidTransition(currentValue, newValue)
        }

        is ConnectionStateKind.Connecting -> {
          true
        }

        is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
        else -> true
      }

      is ConnectionStateKind.Closed -> when (newValue) {
        is ConnectionStateKind.Closed -> false
        is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Declined -> {
          logInvalidTransition(currentValue, newValue)
        }

        is ConnectionStateKind.Faulted -> {
          logInvalidTransition(currentValue, newValue)
        }

        is ConnectionStateKind.NotConnected -> {
          rejectTransition(currentValue, newValue)
        }

        is ConnectionStateKind.Terminated -> {
          // Closed and Declined move to Connecting or Terminated without logging; Connected,
          // Faulted and the other of the two are logged but accepted.
          true
        }
      }

      is ConnectionStateKind.Declined -> when (newValue) {
        is ConnectionStateKind.Declined -> false
        is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Closed -> {
          logInvalidTransition(currentValue, newValue)
        }

        is ConnectionStateKind.Faulted -> {
          logInvalidTransition(currentValue, newValue)
        }

        is ConnectionStateKind.NotConnected -> {
          rejectTransition(currentValue, newValue)
        }

        is ConnectionStateKind.Terminated -> {
          true
        }
      }
    }
  }

  /**
   * The Nothing return type lets this call stand in a Boolean branch; the exception escapes
   * collect and ends the collecting coroutine launched in init.
   */
  private fun rejectTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind.NotConnected): Nothing =
    throw IllegalStateException(decrypt(863620230 + 28589, 863620230 + 31313, 90873781685232L.toInt()) + currentState + decrypt(863620230 + 28588, 863620230 + (-30513).toChar().code, 90873781685232L.toInt()) + newState)

  /**
   * Returning true means the transition still goes through after the error is logged.
   */
  private fun logInvalidTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
    logger.error(decrypt(-642243000 - 24360, -642243000 - 29441, 96305409421537L.toInt()) + currentState + decrypt(-642243000 - 24357, -642243000 - 30724, 96305409421537L.toInt()) + newState)
    return true
  }

  /**
   * Called only when the current state is Terminated and the request is a different kind.
   */
  private fun rejectTerminatedTransition(currentState: ConnectionStateKind.Terminated, newState: ConnectionStateKind): Nothing =
    throw IllegalStateException(decrypt(-486269700 + 19230, -486269700 + 21736, 74989642735578L.toInt()) + currentState + decrypt(-486269700 + 19228, -486269700 - 7037, 74989642735578L.toInt()) + newState)

  public companion object {
    private const val replay: Int = 1
    // Room for ten values beyond the replay slot before emit suspends for a slow collector.
    private const val bufferSize: Int = 10

    // Applied in turn by character position modulo 7 in unpackStrings.
    private val segmentMasks = intArrayOf(29, 124, 56, 2, 114, 113, 78)

    // A slot computed by decrypt indexes this list; entries from the first call come before those
    // from the second.
    private val encryptedStrings: Array<String> =
      (unpackStrings("", 14, 91) + unpackStrings("", 34, 51)).toTypedArray()

    // One cached decoded string per slot, filled by decrypt.
    private val decryptedStrings = arrayOfNulls<String>(9)

    // Has 256 entries, indexed by the low byte of a packed string's first character; the value is
    // subtracted from both keys in decrypt.
    private val substitution = intArrayOf(
      51, 65, 71, 36, 123, 5, 99, 184, 197, 200, 139, 87, 202, 218, 30, 210,
      236, 38, 117, 227, 163, 107, 85, 212, 204, 214, 0, 92, 22, 27, 170, 115,
      125, 105, 175, 69, 194, 67, 19, 43, 249, 235, 10, 63, 165, 7, 103, 252,
      39, 14, 242, 129, 48, 122, 11, 142, 17, 220, 46, 199, 216, 196, 96, 238,
      16, 222, 102, 211, 224, 153, 1, 215, 192, 168, 166, 161, 244, 188, 2, 3,
      60, 50, 34, 240, 61, 101, 247, 118, 53, 154, 121, 104, 33, 250, 75, 144,
      32, 21, 62, 169, 140, 8, 187, 136, 80, 150, 89, 151, 205, 137, 28, 56,
      167, 127, 25, 181, 84, 47, 109, 157, 219, 217, 208, 174, 248, 230, 40, 138,
      159, 221, 158, 59, 4, 190, 156, 57, 94, 209, 234, 98, 243, 223, 76, 253,
      245, 70, 229, 255, 201, 237, 113, 79, 148, 207, 24, 171, 226, 191, 177, 108,
      152, 72, 73, 176, 77, 231, 198, 189, 124, 91, 86, 114, 179, 15, 82, 251,
      182, 241, 31, 186, 135, 116, 12, 155, 112, 83, 120, 141, 49, 126, 45, 37,
      74, 78, 29, 254, 54, 93, 143, 130, 64, 58, 172, 111, 239, 183, 160, 52,
      35, 178, 81, 6, 41, 164, 146, 195, 42, 162, 68, 206, 131, 97, 225, 213,
      228, 193, 149, 246, 20, 106, 133, 26, 13, 145, 90, 55, 147, 233, 180, 88,
      128, 9, 203, 18, 100, 185, 232, 44, 132, 95, 23, 173, 110, 119, 66, 134,
    )

    // One logger shared by every instance, named after the companion class.
    private val logger: Logger = Logger.getInstance(Companion::class.java)

    private val initialState: ConnectionStateKind = ConnectionStateKind.NotConnected

    // Splits a blob of length-prefixed segments and unmasks each segment.
    private fun unpackStrings(blob: String, firstLength: Int, mask: Int): List<String> {
      val result = ArrayList<String>()
      var start = 0
      var length = firstLength
      if (blob.isEmpty()) return result // an empty blob unpacks to no entries
      while (true) {
        // The first segment has firstLength characters: with 14, it is characters 0 to 13. If the
        // character at 14 has code 5, the next segment is characters 15 to 19.
        val chars = blob.substring(start, start + length).toCharArray()
        for (i in chars.indices) {
          // Each character is XORed with mask combined with the per-position value from
          // segmentMasks.
          chars[i] = (chars[i].code xor (mask xor segmentMasks[i % 7])).toChar()
        }
        result.add(String(chars).intern())
        start += length
        if (start >= blob.length) return result
        // The character after a segment gives the next segment's length and is not part of any
        // entry.
        length = blob[start].code
        start++
      }
    }

    // Decodes one packed string on first use and caches the result.
    private fun decrypt(slotKey: Int, cipherKey: Int, salt: Int): String {
      // Combines slotKey, salt and a fixed constant, keeping the low 16 bits as the slot index.
      val slot = (slotKey xor salt xor 0x37c7) and 0xffff
      decryptedStrings[slot]?.let { return it }
      // A slot beyond encryptedStrings returns an empty string, and that result is not cached.
      val chars = (encryptedStrings.getOrNull(slot) ?: return "").toCharArray()
      // The first character's low byte picks the offset, and that character is itself decoded in
      // the loop below.
      val offset = substitution[chars[0].code and 0xff]
      val mixed = cipherKey xor salt
      // Both keys wrap into 0 to 255. For example, a low byte of 16 with offset 20 gives -4, which
      // becomes 252.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Each key is rotated right by 3 within 8 bits, then mixed with the just-decoded
          // character. For example, key 1 rotates to 32, so each output depends on the characters
          // before it at the same parity.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Caching makes each slot decode once.
      decryptedStrings[slot] = decoded
      return decoded
    }
  }
}
