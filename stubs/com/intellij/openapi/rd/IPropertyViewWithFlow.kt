// Stand-in for the IDE platform's view of a property as a flow.
package com.intellij.openapi.rd

import kotlinx.coroutines.flow.Flow

interface IPropertyViewWithFlow<T> {
  fun asFlow(): Flow<T>
}
