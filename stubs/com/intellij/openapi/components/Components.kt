// Stand-in for the IDE platform's persistent state and service lookup: a state's stored properties
// remember their defaults; a service is one instance of its class, made by its no-argument constructor.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  private val properties = ArrayList<StoredProperty<Any>>()

  @Suppress("UNCHECKED_CAST")
  protected fun <T> property(defaultValue: T): PropertyDelegateProvider<BaseState, StoredProperty<T>> =
    PropertyDelegateProvider { _, property ->
      StoredProperty(property.name, defaultValue).also { properties.add(it as StoredProperty<Any>) }
    }

  @Suppress("FunctionName")
  fun __getProperties(): List<StoredProperty<Any>> = properties
}

class StoredProperty<T>(val name: String, val defaultValue: T) : ReadWriteProperty<BaseState, T> {
  @Volatile
  var value: T = defaultValue

  fun isEqualToDefault(): Boolean = value == defaultValue

  override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value
  override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
    this.value = value
  }
}

object ServiceRegistry {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> get(type: Class<T>): T = services.computeIfAbsent(type) { type.getDeclaredConstructor().newInstance() } as T
}

inline fun <reified T : Any> service(): T = ServiceRegistry.get(T::class.java)
