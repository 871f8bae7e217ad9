// Stand-in of the host's UI model controls: plain objects that hold their text, value, enabled state, tooltip and
// validation, and print them readably.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

enum class ValidationStates { validationPassed, validationError }

data class BeValidationResult(val state: ValidationStates, val message: String?)

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

data class RichText(val text: String, val style: Int, val foreground: Int?)

abstract class BeControl {
  val enabled: IProperty<Boolean> = Property(true)
  val tooltip: IProperty<String?> = Property(null)
  var margin: BeMargin? = null

  protected abstract fun content(): String

  override fun toString(): String =
    content() + (if (enabled.value) "" else " (disabled)") + (tooltip.value?.let { " ($it)" } ?: "")
}

class BeLabel(val text: String) : BeControl() {
  override fun content() = text
}

class BeRichText(val text: RichText) : BeControl() {
  override fun content() = text.text
}

class BeIcon(val icon: IPropertyView<Icon?>) : BeControl() {
  override fun content() = "<${icon.value}>"
}

class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validationResult: IProperty<BeValidationResult> = Property(BeValidationResult(ValidationStates.validationPassed, null))

  override fun content() = "[${text.value}]" + (validationResult.value.message?.let { " !$it" } ?: "")
}

class BeLink(val text: String, val target: String?, private val action: (() -> Unit)?) : BeControl() {
  fun click() {
    action?.invoke()
  }

  override fun content() = "link '$text'" + (target?.let { " -> $it" } ?: "")
}

class BeGrid : BeControl() {
  var element: BeControl? = null

  override fun content() = element?.toString() ?: ""
}
