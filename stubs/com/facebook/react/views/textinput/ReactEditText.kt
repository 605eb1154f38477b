// Stand-in for React Native's ReactEditText, the view behind JS's TextInput.
package com.facebook.react.views.textinput

import android.content.Context
import android.widget.EditText

open class ReactEditText(context: Context) : EditText(context)
