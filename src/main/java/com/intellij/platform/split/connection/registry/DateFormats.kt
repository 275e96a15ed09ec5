/*
 * Exposes ClientWireRegistry's date formatter, re-read from the registry on each access.
 */
package com.intellij.platform.split.connection.registry

import java.time.format.DateTimeFormatter

class DateFormats private constructor() {
  val formatter: DateTimeFormatter
    get() = ClientWireRegistry.dateFormat
}
