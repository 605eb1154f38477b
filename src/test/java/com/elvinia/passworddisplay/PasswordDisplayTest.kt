/*
 * Checks that PasswordDisplay.setVisible, given a view id, unmasks a password text field in the
 * running activity without moving its selection. It answers false for a field that is not a
 * password and for an id with no view.
 */
package com.elvinia.passworddisplay

import android.text.InputType
import android.view.ViewGroup
import com.elvinia.dragon.js
import com.elvinia.dragon.launch
import com.facebook.react.views.textinput.ReactEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasswordDisplayTest {
  @Test
  fun aMaskedPasswordFieldBecomesVisibleKeepingItsSelection() {
    val activity = launch().get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // As JS's TextInputs would be mounted, each under its view tag.
    val password = ReactEditText(activity).apply {
      id = 41
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      setText("secret")
      // The selection from 2 to 4 has to survive the change of transformation method.
      setSelection(2, 4)
    }
    val plain = ReactEditText(activity).apply { id = 43 }
    root.addView(password)
    root.addView(plain)

    assertEquals(true, js("PasswordDisplay", "setVisible", 41, true))
    // A null transformation method means the text is shown unmasked.
    assertNull(password.transformationMethod)
    assertEquals(2 to 4, password.selectionStart to password.selectionEnd)

    assertEquals(false, js("PasswordDisplay", "setVisible", 43, true))
    assertEquals(false, js("PasswordDisplay", "setVisible", 99, true))
  }
}
