// Stand-in for the backend-driven UI toolkit's DSL: builds the plain control tree of BeModel.kt.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

/** Builds a grid whose rows hold cells. */
open class SpanGridBuilder(val grid: BeGrid) {
  private var currentRow: BeControl? = null

  /**
   * Width and height are ignored, so cells keep no sizing; the toolkit applies them to the layout
   * of the new row's cell.
   */
  @Suppress("UNUSED_PARAMETER")
  fun newRowChild(width: BeSizingType, height: BeSizingType, content: () -> BeControl) {
    currentRow = BeControl().also { grid.children.add(it) }
    existingRowChild(width, content)
  }

  @Suppress("UNUSED_PARAMETER")
  fun existingRowChild(width: BeSizingType, content: () -> BeControl) {
    val row = currentRow ?: BeControl().also { currentRow = it; grid.children.add(it) }
    row.children.add(content())
  }
}

class VerticalGridBuilder(grid: BeGrid) : SpanGridBuilder(grid) {
  fun row(content: () -> BeControl) {
    grid.children.add(content())
  }
}

fun verticalGrid(id: String? = null, init: VerticalGridBuilder.() -> Unit): BeGrid =
  BeGrid(id).also { VerticalGridBuilder(it).init() }

fun scrollablePanel(scrollbarPolicy: BeScrollbarPolicy, content: () -> BeControl): BeControl =
  BeScrollablePanel(scrollbarPolicy).also { it.children.add(content()) }

@Suppress("UNUSED_PARAMETER")
fun checkbox(text: String, property: IProperty<Boolean?>, lifetime: Lifetime): BeControl = BeCheckbox(text, property)

fun label(text: String): BeControl = BeLabel(Property(text))

@Suppress("UNUSED_PARAMETER")
fun label(text: IProperty<String>, lifetime: Lifetime): BeControl = BeLabel(text)

@Suppress("UNUSED_PARAMETER")
fun textBox(property: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(property)

@Suppress("UNUSED_PARAMETER")
fun <T> combobox(value: IProperty<T>, lifetime: Lifetime, values: List<T>, textRenderer: (T) -> BeControl): BeControl =
  BeComboBox(value, values).also { box -> values.forEach { box.children.add(textRenderer(it)) } }

/** Validates the text box's text now and on every change. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox {
  text.advise(lifetime) { validation.value = rule(it).state }
  return this
}

fun <T : BeControl> T.withMargin(top: Int = 0, right: Int = 0, bottom: Int = 0, left: Int = 0): T =
  also { it.margin = BeMargin(top, right, bottom, left) }

fun <T : BeControl> T.withMinSize(minWidth: Int): T = also { it.minWidth = minWidth }

fun <T : BeControl> T.withMaxSize(maxWidth: Int): T = also { it.maxWidth = maxWidth }

fun <T : BeControl> T.withCustomTextStyle(style: BeFontStyle): T = also { it.fontStyle = style }
