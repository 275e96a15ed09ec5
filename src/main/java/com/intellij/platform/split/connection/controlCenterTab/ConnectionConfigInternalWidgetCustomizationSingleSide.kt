package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

/** A tab of the control center that shows on one side of the connection. */
interface ConnectionConfigInternalWidgetCustomizationSingleSide {
  fun isAvailable(project: Project): Boolean
  fun getControl(lifetime: Lifetime, project: Project): BeControl
}

/** Whether the connection-configuration tab is offered and switched on; the system property "connection.widget" turns it off. */
class ConnectionConfigurationWidgetService {
  var isEnabled: Boolean = System.getProperty("connection.widget") != "false"

  fun isAvailable(): Boolean = isEnabled
}

enum class PingKind(val description: String) {
  DIRECT("Direct ping"),
  UI("UI ping"),
}

/** Validation rule of a ping row's text box. */
internal class ConnectionConfigInternalWidgetTabCreatePingRowClosure4x1(private val tab: ConnectionConfigInternalWidgetTab) :
  (String) -> com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult {
  override fun invoke(value: String) = tab.intValueTextBoxValidationRule(value)
}

/** Validation rule of a connection-config property's text box. */
internal class ConnectionConfigInternalWidgetTabAddConnectionConfigPropertyClosure2x1(private val tab: ConnectionConfigInternalWidgetTab) :
  (String) -> com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult {
  override fun invoke(value: String) = tab.intValueTextBoxValidationRule(value)
}
