/*
 * Drives ConnectionConfigInternalWidgetTab through the stub control tree. A tab subclass returns a
 * model built on a fresh ObservableProperty and records each drop call in a list. The first test
 * walks the tree, flips the model's enabled flag and the wire state, edits the last config
 * property to show and use the reset link, then clicks the drop buttons. The second test feeds
 * strings to the first text box and reads its validation state.
 */
package connection

import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigInternalWidgetModel
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigInternalWidgetTab
import com.intellij.platform.split.connection.session.ConnectedState
import com.intellij.platform.split.connection.session.ObservableProperty
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TabTest {
  private val lifetime = LifetimeDefinition()
  private val wire = ObservableProperty()
  private val widgetModel = ConnectionConfigInternalWidgetModel(wire) { 42 }
  private val dropped = ArrayList<String>()
  private val tab = object : ConnectionConfigInternalWidgetTab() {
    override fun getModel(lifetime: Lifetime, project: Project) = widgetModel
    override fun dropTransport(project: Project) { dropped.add("transport") }
    override fun dropWire(project: Project) { dropped.add("wire") }
  }
  private val project = object : Project { override val name = "test" }

  @AfterEach
  fun end() {
    lifetime.terminate()
  }

  @Test
  fun `the control shows the panels, the reset link and the drop buttons`() {
    // walk() lists the tree depth first and is collected once, so first() below is the outermost
    // grid; later checks read live properties of these same controls.
    val controls = tab.getControl(lifetime, project).walk().toList()
    val rows = controls.filterIsInstance<BeGrid>().first().children
    assertEquals(3, rows.size)
    // drop(1) skips the first row; the other two are the panel shown when disabled and the one
    // shown when enabled, and enabledProperty swaps their visibility.
    val (disabledGrid, connectedGrid) = rows.drop(1)
    assertFalse(disabledGrid.visible.value)
    assertTrue(connectedGrid.visible.value)
    widgetModel.enabledProperty.set(false)
    assertTrue(disabledGrid.visible.value)
    assertFalse(connectedGrid.visible.value)
    // Enabling again brings back the connected panel for the checks that follow.
    widgetModel.enabledProperty.set(true)

    wire.set(ConnectedState)
    assertTrue(controls.filterIsInstance<BeLabel>().any { it.text.value == "Connected" })
    // The tree holds two more text boxes than there are config properties.
    assertEquals(widgetModel.connectionConfigProperties.size + 2, controls.filterIsInstance<BeTextBox>().size)

    val reset = controls.filterIsInstance<BeLink>().single()
    assertFalse(reset.visible.value)
    // Setting 65 moves the last property off 64, the value the reset restores, which shows the
    // link; the click then restores 64 and hides it.
    widgetModel.connectionConfigProperties.last().value.set("65")
    assertTrue(reset.visible.value)
    reset.click()
    assertFalse(reset.visible.value)
    assertEquals("64", widgetModel.connectionConfigProperties.last().value.value)

    // BeLink extends BeButton, so links are filtered out and only the drop buttons are clicked, in
    // tree order: transport, then wire.
    controls.filter { it is BeButton && it !is BeLink }.forEach { (it as BeButton).click() }
    assertEquals(listOf("transport", "wire"), dropped)
    widgetModel.connectionConfigProperties.last().value.set("65") // the tab stays usable after a drop
    assertTrue(reset.visible.value)
  }

  @Test
  fun `text boxes accept only non-negative numbers`() {
    val box = tab.getControl(lifetime, project).walk().filterIsInstance<BeTextBox>().first()
    // One non-numeric, one negative and one valid value; the text passed as the assertion message
    // names the case that failed.
    val states = mapOf("abc" to ValidationStates.validationError, "-3" to ValidationStates.validationError,
                       "15" to ValidationStates.validationPassed)
    for ((text, expected) in states) {
      box.text.set(text)
      assertEquals(expected, box.validation.value, text)
    }
  }
}
