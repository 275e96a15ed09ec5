/*
 * Builds a control-center tab that shows and edits connection settings through a reactive UI DSL.
 * getControl gets a model from the subclass while its lifetime is alive, starts the model's
 * subscriptions and stores it in a field that every panel builder reads; the field is cleared when
 * that lifetime ends. The layout is a toggle row with a reset link, a text shown while disabled,
 * and a connected section (ping rows, transport and wire state with drop buttons, numeric settings
 * and subclass panels) whose visibility follows the model's enabled property. Texts come from
 * encoded tables that the companion decodes on demand.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigIntProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.SpanGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.checkbox
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextStyle
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bedsl.extensions.setVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {

  /**
   * Availability is decided by the application-level ConnectionConfigurationWidgetService alone;
   * the project argument is not consulted.
   */
  override fun isAvailable(project: Project): Boolean {
    return service<ConnectionConfigurationWidgetService>().isAvailable()
  }

  /**
   * Called once per getControl, inside the lifetime bracket and before any panel is built, so
   * every builder below reads the model returned here.
   */
  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

  /**
   * Invoked by the button in the transport row of the connection state panel.
   */
  abstract fun dropTransport(project: Project)

  /**
   * Invoked by the button in the wire row of the connection state panel.
   */
  abstract fun dropWire(project: Project)

  /**
   * Set only while a getControl lifetime is alive; a second getControl call overwrites it, and the
   * end of either lifetime sets it back to null.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null
  /**
   * Reading the model outside that window throws IllegalStateException through checkNotNull.
   */
  protected val model: ConnectionConfigInternalWidgetModel
    get() = checkNotNull(_model) { decodeString(-1858965810 + 16846, -1858965810 + 14288, 130535082086395L.toInt()) }

  /**
   * Holds four property names; requireReset leaves properties with these names out of the
   * comparison with defaults.
   */
  private val propertiesExpandState = arrayOf(
    decodeString(413394780 + 29070, 413394780 + 10346, 54104116438917L.toInt()),
    decodeString(413394780 + 29071, -413394780 - 32909, 54104116438917L.toInt()),
    decodeString(413394780 + 29068, 413394780 + 15678, 54104116438917L.toInt()),
    decodeString(413394780 + 29069, -413394780 - 38541, 54104116438917L.toInt()),
  )

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    // The first block runs only if the lifetime is still alive, and the second runs when it
    // terminates. If the lifetime has already ended, _model is not assigned, and the model access
    // further down throws when it is still null.
    lifetime.bracketIfAlive(
      {
        val model = getModel(lifetime, project)
        model.subscribeOnProxyState(lifetime)
        model.startWireStatsUpdater(lifetime)
        // Assigned after the subscriptions start, so panel code sees a model whose proxy-state
        // subscription and stats updater are already bound to this lifetime.
        _model = model
      },
      {
        _model = null
      },
    )

    return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
      val enableGrid = verticalGrid {
        enableTogglePanel(lifetime)
      }

      val disabledGrid = verticalGrid {
        disabledTextPanel()
      }

      val connectedGrid = verticalGrid {
        pingPanel(lifetime)
        connectionStatePanel(lifetime, project)
        connectionConfigPanel(lifetime)
        addAdditionalPanels(this, lifetime, project)
      }

      // advise also fires with the current value, so visibility is correct from the start. Null
      // and false both show the disabled text and hide the connected grid, and only true reverses
      // this. The enable grid stays visible in every state.
      model.enabledProperty.advise(lifetime) { enabled ->
        disabledGrid.setVisibility(enabled == null || enabled == false)
        connectedGrid.setVisibility(enabled == true)
      }

      // The three grids are built first so the subscription above can toggle them; here they are
      // only placed as rows.
      verticalGrid {
        row {
          enableGrid
        }
        row {
          disabledGrid
        }
        row {
          connectedGrid
        }
      }.withMargin(15, 20, 20, 20)
    }
  }

  // Extension point for subclasses to append their own panels.
  open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {
  }

  /**
   * Puts a checkbox bound to enabledProperty and the reset link side by side in one row.
   */
  private fun VerticalGridBuilder.enableTogglePanel(lifetime: Lifetime) {
    row {
      verticalGrid(id = decodeString(1479124950 - 22725, -1479124950 + 21779, 72448987443303L.toInt())) {
        newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
          checkbox(
            text = PlatformSplitBundle.message(decodeString(1987152270 + 62805, 1987152270 + 33593, 54706985632150L.toInt())),
            property = model.enabledProperty,
            lifetime = lifetime,
          )
        }
        existingRowChild(BeSizingType.Fit) {
          createResetButton(lifetime)
        }
      }
    }
  }

  /**
   * Returns false whenever the service is disabled. Otherwise it returns true if any stored
   * property other than the expand states differs from its default. If only pingPanelExpanded has
   * changed, the result is false.
   */
  private fun requireReset(): Boolean {
    if (!service<ConnectionConfigurationWidgetService>().isEnabled) return false
    // Panel expand states are not part of the configuration and are ignored.
    return !model.componentState.isEqualToDefault { property ->
      propertiesExpandState.none { it == property.name }
    }
  }

  /**
   * Only properties kept by the filter are compared. If the filter removes every property, all()
   * on the empty list returns true, so the state counts as default.
   */
  private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any>) -> Boolean = { true }): Boolean {
    return __getProperties()
      .filter(filter)
      .all { it.isEqualToDefault() }
  }

  /**
   * The margin of 27 is seven more than the 20 used for sub-items.
   */
  private fun VerticalGridBuilder.disabledTextPanel() {
    row {
      label(PlatformSplitBundle.message(decodeString(-966641250 - 61454, -966772320 + 64651, 98989439530722L.toInt())))
        .withMargin(left = DISABLED_LABEL_MARGIN_LEFT)
    }
  }

  /**
   * Clicking calls resetConfiguration on the model. The link's visibility is recomputed by each
   * subscription below, and the last one to fire decides it.
   */
  private fun createResetButton(lifetime: Lifetime): BeLink {
    val link = link(
      text = PlatformSplitBundle.message(decodeString(214037310 + 16258, -214037310 - 8946, 85414228676030L.toInt())),
      lifetime = lifetime,
    ) {
      model.resetConfiguration()
    }

    // When enabled changes, the link shows only if enabled is exactly true and a reset is needed.
    model.enabledProperty.advise(lifetime) { enabled ->
      link.setVisibility(enabled == true && requireReset())
    }
    // A change to a ping delay text shows the link when that text is empty, whatever requireReset
    // returns.
    model.delayPingDirectProperty.subscribeOnChange(lifetime) { property ->
      link.setVisibility(property.value.isEmpty() || requireReset())
    }
    model.delayPingUiProperty.subscribeOnChange(lifetime) { property ->
      link.setVisibility(property.value.isEmpty() || requireReset())
    }
    // Every connection setting re-evaluates visibility on change, without checking enabled.
    model.connectionConfigProperties.forEach {
      it.subscribeOnChange(lifetime) {
        link.setVisibility(requireReset())
      }
    }
    // The initial visibility uses requireReset alone.
    link.setVisibility(requireReset())

    return link
  }

  /**
   * Two ping rows, DIRECT first and then UI. The collapsible panel starts in the state stored in
   * pingPanelExpanded.
   */
  private fun VerticalGridBuilder.pingPanel(lifetime: Lifetime) {
    row {
      verticalGrid(id = decodeString(1637457510 + 63113, 1637588580 - 62033, 136830705658784L.toInt())) {
        createPingRow(lifetime, PingKind.DIRECT)
        createPingRow(lifetime, PingKind.UI)
      }
        .inCollapsiblePanel(
          PlatformSplitBundle.message(decodeString(1637457510 + 63112, 1637588580 - 60364, 136830705658784L.toInt())),
          model.componentState.pingPanelExpanded,
        )
        .apply {
          // Writes each expand toggle back into component state. These names are in
          // propertiesExpandState, so toggling never makes the reset link appear.
          isExpanded.advise(lifetime) { isExpanded ->
            model.componentState.pingPanelExpanded = isExpanded
          }
        }
    }
  }

  /**
   * Each row has five cells: the kind's description, the live ping value, a fixed label, the delay
   * text box and its unit combo box.
   */
  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
    val pingsValue = when (kind) {
      PingKind.DIRECT -> model.pingsDirectProperty
      PingKind.UI -> model.pingUiProperty
    }
    val pingUnitProperty = when (kind) {
      PingKind.DIRECT -> model.delayPingDirectProperty
      PingKind.UI -> model.delayPingUiProperty
    }
    // A stored delay that does not parse as a Long is cleared before the text box binds to it:
    // "abc" becomes "" and "250" stays. A value such as "3000000000" survives here as a Long.
    if (pingUnitProperty.value.value.toLongOrNull() == null) {
      pingUnitProperty.value.set("")
    }
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(kind.description).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit) {
      // Bound to the pings property, so the text follows updates from the model. A minimum width
      // of 50 keeps the columns steady.
      label(pingsValue, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
        .withMinSize(minWidth = 50)
        .withMargin(left = SUB_ITEM_MARGIN_LEFT)
    }
    existingRowChild(BeSizingType.Fit) {
      label(PlatformSplitBundle.message(decodeString(-1203746880 - 42711, -1203746880 - 49047, 138159304204196L.toInt())))
        .withMargin(left = 25)
    }
    existingRowChild(BeSizingType.Fit) {
      textBox(pingUnitProperty.value, lifetime)
        .withValidationRule(lifetime, ConnectionConfigInternalWidgetTabCreatePingRowClosure4x1(this@ConnectionConfigInternalWidgetTab))
        .withMargin(left = 5)
    }
    existingRowChild(BeSizingType.Fit) {
      // The combo box edits the unit of the same delay property that the text box edits.
      durationUnitComboBox(lifetime, pingUnitProperty)
    }
  }

  /**
   * The transport row comes first and the wire row second, inside a collapsible panel whose state
   * is stored in connectionStatePanelExpanded.
   */
  private fun VerticalGridBuilder.connectionStatePanel(lifetime: Lifetime, project: Project) {
    row {
      verticalGrid(id = decodeString(1154726700 - 56805, -1154595630 - 55445, 9819449893387L.toInt())) {
        transportPanel(lifetime, project)
        wirePanel(lifetime, project)
      }
        .inCollapsiblePanel(
          PlatformSplitBundle.message(decodeString(1154726700 - 56812, 1154595630 + 51317, 9819449893387L.toInt())),
          model.componentState.connectionStatePanelExpanded,
        )
        .apply {
          isExpanded.advise(lifetime) { isExpanded ->
            model.componentState.connectionStatePanelExpanded = isExpanded
          }
        }
    }
  }

  /**
   * The speed cell uses Fill, so it takes the spare width and pushes the drop button to the right
   * edge.
   */
  private fun SpanGridBuilder.transportPanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(PlatformSplitBundle.message(decodeString(124647570 + 15203, 124647570 + 29922, 4247847324863L.toInt()))).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fill) {
      label(model.transportSpeedStateProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit) {
      button(PlatformSplitBundle.message(decodeString(274984860 - 22149, 274984860 - 6025, 10823592568414L.toInt())), lifetime) {
        dropTransport(project)
      }.withMargin(left = SUB_ITEM_MARGIN_LEFT)
    }
  }

  /**
   * Same layout as the transport row, but the state cell is Fit, so the button follows the text
   * directly.
   */
  private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(PlatformSplitBundle.message(decodeString(1045283250 + 18360, 1045283250 + 21662, 6512215750178L.toInt()))).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit) {
      label(model.wireConnectionStateProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit) {
      button(PlatformSplitBundle.message(decodeString(-396486750 - 5978, 396486750 + 1734, 99178988338959L.toInt())), lifetime) {
        dropWire(project)
      }.withMargin(left = SUB_ITEM_MARGIN_LEFT)
    }
  }

  /**
   * Its expand state is stored and restored like the other collapsible panels.
   */
  private fun VerticalGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    row {
      verticalGrid(id = decodeString(1630772940 - 38051, 1630772940 - 31736, 34898240042351L.toInt())) {
        connectionControlPanel(lifetime)
      }
        .inCollapsiblePanel(
          PlatformSplitBundle.message(decodeString(1630772940 - 38050, -1630772940 + 15540, 34898240042351L.toInt())),
          model.componentState.connectionConfigPanelExpanded,
        )
        .apply {
          isExpanded.advise(lifetime) { isExpanded ->
            model.componentState.connectionConfigPanelExpanded = isExpanded
          }
        }
    }
  }

  /**
   * The call resolves to the SpanGridBuilder overload of connectionConfigPanel because of the
   * receiver type, not back to the VerticalGridBuilder one, so there is no recursion.
   */
  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
    connectionConfigPanel(lifetime)
  }

  /**
   * Adds one row per setting, in list order.
   */
  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    model.connectionConfigProperties.forEach {
      addConnectionConfigProperty(lifetime, it)
    }
  }

  private fun SpanGridBuilder.addConnectionConfigProperty(lifetime: Lifetime, property: ConnectionConfigProperty<*>) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(property.name).withSubItemMargin()
    }
    // Non-numeric stored text is cleared to "" before binding, as in the ping rows.
    if (property.value.value.toLongOrNull() == null) {
      property.value.set("")
    }
    existingRowChild(BeSizingType.Fit) {
      textBox(property.value, lifetime)
        .withValidationRule(lifetime, ConnectionConfigInternalWidgetTabAddConnectionConfigPropertyClosure2x1(this@ConnectionConfigInternalWidgetTab))
        .withMargin(left = SUB_ITEM_MARGIN_LEFT / 2)
    }

    // Built before it is placed. Duration settings get a unit combo box and int settings a static
    // label showing their suffix. Any other subtype throws IllegalStateException while the UI is
    // being built.
    val control = when (property) {
      is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, property)
      is ConnectionConfigIntProperty -> label(Property(property.suffix), lifetime)
      else -> error(decodeString(1023787770 + 59764, 1023918840 - 55278, 35258410390291L.toInt()))
    }

    existingRowChild(BeSizingType.Fit) {
      control.withMargin(left = 5)
    }
  }

  /**
   * Text that is not an Int, including "" and out-of-range text such as "2147483648", fails with
   * the first message, and negative values fail with the second. So "-1" fails, while "0" and "42"
   * pass with validationPassed.
   */
  internal fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    val value = valueString.toIntOrNull()
                ?: return ValidationCheckResult(
                  decodeString(1267709040 + 51931, -1267709040 - 19971, 139089488642103L.toInt()),
                )
    if (value < 0) {
      return ValidationCheckResult(
        decodeString(1267709040 + 51932, 1267709040 + 44574, 139089488642103L.toInt()),
      )
    }
    return ValidationCheckResult(
      null,
      null,
      ValidationStates.validationPassed,
    )
  }

  /**
   * The choices come from durationUnitValues and each is drawn through shorten. The selection is
   * bound two-way to the property's unit, and the width is capped at 150.
   */
  private fun durationUnitComboBox(
    lifetime: Lifetime,
    property: ConnectionConfigDurationProperty,
  ): BeControl {
    return combobox(
      value = property.unit,
      lifetime = lifetime,
      values = ConnectionConfigInternalWidgetModel.durationUnitValues,
      textRenderer = { unit ->
        label(unit.shorten())
      },
    )
      .withMargin(left = 5)
      .withMaxSize(maxWidth = 150)
  }

  /**
   * Protected so subclass panels added in addAdditionalPanels can line up with the built-in
   * sub-items.
   */
  protected fun BeControl.withSubItemMargin(): BeControl = withMargin(left = SUB_ITEM_MARGIN_LEFT)

  @NlsSafe
  private fun DurationUnit.shorten(): String {
    return when (this) {
      DurationUnit.MILLISECONDS -> decodeString(1867485360 + 48186, -1867485360 - 35172, 4511583187859L.toInt())
      else -> name
    }
  }

  companion object {
    private const val SUB_ITEM_MARGIN_LEFT = 20

    private const val DISABLED_LABEL_MARGIN_LEFT = 27

    /**
     * Indexed with i % 7, so the pattern repeats every seven characters of a chunk.
     */
    private val UNPACK_KEY = intArrayOf(105, 2, 17, 82, 46, 5, 45)

    /**
     * 256 entries, indexed by the low byte of an entry's first encoded character, giving the shift
     * subtracted from both starting keys in decodeString.
     */
    private val SUBSTITUTION = intArrayOf(
      52, 233, 37, 104, 54, 238, 227, 48, 136, 160, 84, 122, 215, 154, 184, 243,
      69, 60, 212, 125, 36, 195, 5, 123, 176, 175, 24, 172, 64, 8, 230, 72,
      133, 179, 103, 9, 129, 11, 219, 236, 240, 178, 187, 145, 235, 255, 131, 249,
      28, 57, 39, 156, 173, 59, 201, 13, 251, 183, 146, 171, 217, 74, 50, 89,
      216, 149, 80, 40, 134, 95, 126, 92, 121, 77, 105, 45, 120, 237, 96, 111,
      99, 0, 43, 49, 247, 58, 38, 27, 139, 211, 6, 110, 140, 242, 128, 75,
      85, 31, 114, 244, 209, 155, 97, 29, 83, 19, 86, 200, 226, 2, 199, 162,
      12, 208, 232, 109, 16, 61, 135, 165, 194, 94, 190, 218, 68, 106, 35, 66,
      152, 169, 62, 76, 118, 71, 117, 174, 193, 93, 107, 253, 20, 90, 205, 254,
      55, 81, 241, 70, 158, 231, 189, 177, 25, 67, 47, 210, 204, 14, 206, 182,
      87, 214, 157, 137, 198, 153, 88, 147, 102, 53, 30, 91, 78, 220, 186, 196,
      168, 245, 248, 239, 223, 163, 167, 185, 10, 23, 159, 203, 250, 42, 73, 113,
      115, 213, 116, 44, 181, 32, 170, 191, 228, 234, 41, 33, 17, 180, 202, 246,
      222, 4, 148, 3, 221, 188, 161, 132, 164, 51, 65, 98, 18, 46, 26, 79,
      112, 207, 101, 141, 7, 150, 119, 127, 224, 34, 229, 151, 166, 252, 124, 130,
      108, 143, 225, 192, 21, 144, 15, 138, 56, 100, 197, 142, 82, 22, 1, 63,
    )

    // Strings are kept encoded; they are unpacked once and decoded lazily on first use.
    private val encodedStrings: Array<String?> = unpackStrings()

    /**
     * Cache with the same 44 slots as the unpacked table; each slot is filled on first decode.
     */
    private val decodedStrings = arrayOfNulls<String>(44)

    /**
     * Each blob holds chunks. The first chunk's length is given in the tuple, and each later chunk
     * is preceded by one character whose code is its length. Every character is XORed with base
     * XOR UNPACK_KEY[i % 7], where i is its position in the chunk.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(44)
      var count = 0
      for ((packed, firstLength, base) in listOf(Triple("", 17, 81), Triple("", 73, 29))) {
        var length = firstLength
        var start = 0
        if (packed.isEmpty()) continue // an empty blob unpacks to no entries
        while (true) {
          // substring throws if a length runs past the end of the blob.
          val chars = packed.substring(start, start + length).toCharArray()
          for (i in chars.indices) {
            chars[i] = (chars[i].code xor (base xor UNPACK_KEY[i % 7])).toChar()
          }
          // count runs on across blobs; more than 44 chunks in total would overflow the array.
          strings[count++] = String(chars).intern()
          start += length
          if (start >= packed.length) break
          // Each following chunk is prefixed by its length.
          length = packed[start].code
          start++
        }
      }
      return strings
    }

    private fun decodeString(id: Int, keySeed: Int, salt: Int): String {
      // The slot comes from id XOR salt XOR 0x7f6f, masked to 16 bits. It must be below 44, or the
      // array access throws.
      val index = (id xor salt xor 0x7f6f) and 0xffff
      decodedStrings[index]?.let { return it }
      // A slot that was never unpacked returns "" and is not cached. An empty entry would throw at
      // chars[0].
      val chars = (encodedStrings[index] ?: return "").toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = keySeed xor salt
      // The even key starts from the low byte of keySeed XOR salt and the odd key from the next
      // byte, each minus the shift and wrapped into 0..255: a low byte of 10 with a shift of 30
      // gives -20, which becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by three bits within a byte and then mixed with the character
          // just decoded, so each character depends on the earlier ones of the same parity and
          // decoding must run front to back.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so later calls with the same slot return the same instance without
      // decoding again.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
