package com.intellij.platform.split.connection.controlCenterTab.property

import com.intellij.openapi.components.StoredProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit

/**
 * A connection-config value edited as text. A text that is a number is stored in [stored];
 * [reset] puts the stored default back.
 */
abstract class ConnectionConfigProperty<T>(val name: String, protected val stored: StoredProperty<Long>) {
  val value: IProperty<String> = Property(stored.value.toString())

  init {
    value.change.advise(Lifetime.Eternal) { text -> text.toLongOrNull()?.let { stored.value = it } }
  }

  fun subscribeOnChange(lifetime: Lifetime, handler: (IProperty<String>) -> Unit) {
    value.change.advise(lifetime) { handler(value) }
  }

  open fun reset() {
    stored.value = stored.defaultValue
    value.set(stored.defaultValue.toString())
  }
}

/** A duration: the number, in [unit]. */
class ConnectionConfigDurationProperty(name: String, stored: StoredProperty<Long>, private val storedUnit: StoredProperty<String>) :
  ConnectionConfigProperty<kotlin.time.Duration>(name, stored) {
  val unit: IProperty<DurationUnit> = Property(DurationUnit.valueOf(storedUnit.value))

  init {
    unit.change.advise(Lifetime.Eternal) { storedUnit.value = it.name }
  }

  override fun reset() {
    super.reset()
    storedUnit.value = storedUnit.defaultValue
    unit.set(DurationUnit.valueOf(storedUnit.defaultValue))
  }
}

/** A count, shown with its [suffix]. */
class ConnectionConfigIntProperty(name: String, stored: StoredProperty<Long>, val suffix: String) :
  ConnectionConfigProperty<Int>(name, stored)
