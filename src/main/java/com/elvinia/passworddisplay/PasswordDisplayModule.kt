/*
 * Lets JavaScript show or mask a native password field's text on the main thread: setVisible
 * returns false unless the tag resolves to an attached, enabled ReactEditText with the password
 * variation, then swaps the masking and restores the selection.
 */
package com.elvinia.passworddisplay

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import com.facebook.react.views.textinput.ReactEditText
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PasswordDisplayModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PasswordDisplay")

    AsyncFunction("setVisible") { viewTag: Int, visible: Boolean ->
      val view = appContext.findView<View>(viewTag)
      val editText = view as? ReactEditText ?: return@AsyncFunction false
      if (!editText.isAttachedToWindow || !editText.isEnabled) return@AsyncFunction false

      // Only the variation bits are compared, so a visible-password variation also returns false.
      val textTypeInPassword =
        (editText.inputType and InputType.TYPE_MASK_VARIATION) ==
          InputType.TYPE_TEXT_VARIATION_PASSWORD
      if (!textTypeInPassword) return@AsyncFunction false

      val selectionStart = editText.selectionStart
      val selectionEnd = editText.selectionEnd
      editText.transformationMethod =
        if (visible) null else PasswordTransformationMethod.getInstance()

      // The saved selection is clamped to the current text length, so 8..8 on five characters
      // becomes 5..5; negative positions mean no selection and are left alone.
      if (selectionStart >= 0 && selectionEnd >= 0) {
        val length = editText.text?.length ?: 0
        editText.setSelection(
          selectionStart.coerceAtMost(length),
          selectionEnd.coerceAtMost(length),
        )
      }
      true
    }.runOnQueue(Queues.MAIN)
  }
}
