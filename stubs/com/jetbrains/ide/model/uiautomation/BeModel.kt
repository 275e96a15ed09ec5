// Stand-in for the IDE's backend-driven UI model: a plain tree of controls whose visibility,
// values and actions can be driven and read. Nothing is rendered.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

enum class BeScrollbarPolicy { VERTICAL, HORIZONTAL, BOTH }
enum class BeSizingType { Fit, Fill }
enum class BeFontStyle { REGULAR, MONOSPACE }
enum class ValidationStates { validationPassed, validationWarning, validationError }

class BeMargin(val top: Int, val right: Int, val bottom: Int, val left: Int)

open class BeControl {
  val visible: IProperty<Boolean> = Property(true)
  val children: MutableList<BeControl> = ArrayList()
  var margin: BeMargin? = null
  var minWidth: Int? = null
  var maxWidth: Int? = null
  var fontStyle: BeFontStyle = BeFontStyle.REGULAR

  /** This control and all below it, depth first. */
  fun walk(): Sequence<BeControl> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }
}

class BeLabel(val text: IProperty<String>) : BeControl()
class BeCheckbox(val text: String, val property: IProperty<Boolean?>) : BeControl()
open class BeButton(val text: String, val action: () -> Unit) : BeControl() {
  fun click() = action()
}
class BeLink(text: String, action: () -> Unit) : BeButton(text, action)
class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validation: IProperty<ValidationStates> = Property(ValidationStates.validationPassed)
}
class BeComboBox<T>(val value: IProperty<T>, val values: List<T>) : BeControl()
class BeGrid(val id: String?) : BeControl()
class BeScrollablePanel(val policy: BeScrollbarPolicy) : BeControl()
class BeCollapsiblePanel(val title: String, expanded: Boolean) : BeControl() {
  val isExpanded: IProperty<Boolean> = Property(expanded)
}
