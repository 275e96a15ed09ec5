// Stand-in for the backend-driven UI toolkit's control extensions.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeControl

fun BeControl.setVisibility(visible: Boolean) {
  this.visible.value = visible
}

fun BeControl.inCollapsiblePanel(title: String, isExpanded: Boolean): BeCollapsiblePanel =
  BeCollapsiblePanel(title, isExpanded).also { it.children.add(this) }
