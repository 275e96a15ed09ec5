/*
 * Holds the state behind the connection-configuration tab: a persisted
 * ConnectionConfigComponentState and reactive text properties that the UI binds to. Each editable
 * duration is tied to two stored fields looked up by string, its value under the given name and
 * its unit under that name plus "Unit", so the field names in the state class must match the
 * strings passed to duration(). subscribeOnProxyState and startWireStatsUpdater push the wire
 * state and the transport byte count into string properties while the given lifetime lives.
 * resetConfiguration puts every editable value and unit back to its stored default.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigIntProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.session.ObservableProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.delay

/** The stored state of the tab: the panels' expand states and the connection configuration. */
class ConnectionConfigComponentState : BaseState() {
  var pingPanelExpanded: Boolean by property(true)
  var connectionStatePanelExpanded: Boolean by property(true)
  var connectionConfigPanelExpanded: Boolean by property(true)
  var delayPingDirect: Long by property(1000L)
  var delayPingDirectUnit: String by property(DurationUnit.MILLISECONDS.name)
  var delayPingUi: Long by property(1000L)
  var delayPingUiUnit: String by property(DurationUnit.MILLISECONDS.name)
  var connectTimeout: Long by property(30L)
  var connectTimeoutUnit: String by property(DurationUnit.SECONDS.name)
  var handshakeTimeout: Long by property(10L)
  var handshakeTimeoutUnit: String by property(DurationUnit.SECONDS.name)
  var maxEntrySize: Long by property(64L)

  /**
   * Finds the delegated property by its name among BaseState's properties. first throws
   * NoSuchElementException when no field has that name, and the unchecked cast means a wrong T
   * fails only where the value is used.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> stored(name: String): StoredProperty<T> = __getProperties().first { it.name == name } as StoredProperty<T>
}

/** What the connection-configuration tab shows of a running connection: its wire state and transport bytes. */
class ConnectionConfigInternalWidgetModel(
  private val wireState: ObservableProperty,
  private val transportBytes: () -> Long,
) {
  val componentState = ConnectionConfigComponentState()

  val enabledProperty: IProperty<Boolean?> = Property(true)
  val pingsDirectProperty: IProperty<String> = Property("")
  val pingUiProperty: IProperty<String> = Property("")
  val transportSpeedStateProperty: IProperty<String> = Property("")
  val wireConnectionStateProperty: IProperty<String> = Property("")
  /**
   * Bound to delayPingDirect and delayPingDirectUnit, so it starts at 1000 milliseconds.
   */
  val delayPingDirectProperty = duration("delayPingDirect", "Direct ping delay")
  val delayPingUiProperty = duration("delayPingUi", "UI ping delay")

  /**
   * The two ping delays are not in this list, so resetConfiguration adds them itself. maxEntrySize
   * is a plain count shown with the suffix MB and starts at 64.
   */
  val connectionConfigProperties: List<ConnectionConfigProperty<*>> = listOf(
    duration("connectTimeout", "Connect timeout"),
    duration("handshakeTimeout", "Handshake timeout"),
    ConnectionConfigIntProperty("Max entry size", componentState.stored("maxEntrySize"), "MB"),
  )

  /**
   * Each change of the wire state is written as its string form while lifetime lives.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    wireState.advise(lifetime) { wireConnectionStateProperty.value = it.toString() }
  }

  /**
   * Reads transportBytes once a second and shows it as, for example, "2048 B". The loop has no
   * exit of its own and stops only when the lifetime's coroutine is cancelled.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launch {
      while (true) {
        transportSpeedStateProperty.value = "${transportBytes()} B"
        delay(1.seconds)
      }
    }
  }

  /**
   * Each property first writes its stored default and then sets the text, so the stored value and
   * the shown text agree afterwards.
   */
  fun resetConfiguration() {
    (connectionConfigProperties + delayPingDirectProperty + delayPingUiProperty).forEach { it.reset() }
  }

  /**
   * For example, duration("connectTimeout", …) binds connectTimeout and connectTimeoutUnit, which
   * start at 30 seconds.
   */
  private fun duration(name: String, label: String) =
    ConnectionConfigDurationProperty(label, componentState.stored(name), componentState.stored(name + "Unit"))

  companion object {
    // The units a duration can be chosen in.
    val durationUnitValues: List<DurationUnit> = listOf(DurationUnit.MILLISECONDS, DurationUnit.SECONDS, DurationUnit.MINUTES)
  }
}
