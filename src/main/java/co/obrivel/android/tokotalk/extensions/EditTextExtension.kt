/*
 * Wraps the three-method TextWatcher so a caller passes one lambda that receives the whole text
 * after each edit.
 */
package co.obrivel.android.tokotalk.extensions

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher{

        override fun afterTextChanged(editable: Editable?) {
            // A null Editable reaches the lambda as the string "null", since Kotlin's nullable
            // toString does not give an empty string.
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            // not in use
        }

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            // not in use
        }
    })
}
