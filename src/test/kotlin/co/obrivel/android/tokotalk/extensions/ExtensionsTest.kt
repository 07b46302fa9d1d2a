/*
 * Exercises the app's extension helpers inside a Robolectric-built MainActivity: a text-change
 * callback on an EditText, Gson's typed fromJson, number formatting, prefix and replace helpers
 * that take arrays of strings, and disableShiftMode on a BottomNavigationView.
 */
package co.obrivel.android.tokotalk.extensions

import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.obrivel.android.tokotalk.Host
import co.obrivel.android.tokotalk.MainActivity
import co.obrivel.android.tokotalk.all
import co.obrivel.android.tokotalk.model.FAQ
import com.google.gson.Gson
import melbetra.android.obrivel.co.melbetra.utils.disableShiftMode
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    private val app = Host.start()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun helpersWorkForTheirCallers() {
        val field = EditText(activity)
        var text = ""
        // afterTextChanged passes the new text to the lambda, so setText below must update the
        // captured local before the assertion runs.
        field.afterTextChanged { text = it }
        field.setText("hi")
        assertEquals("hi", text)

        assertEquals("a", Gson().fromJson<List<FAQ>>("""[{"text":"a"}]""")[0].text)
        assertEquals("1,234,567.5", 1234567.5.format())
        // The boolean means ignore case: with true, "he" matches "Hello"; with false, it does not.
        assertTrue("Hello".startsWithAnyOf(arrayOf("x", "he"), true))
        assertFalse("Hello".startsWithAnyOf(arrayOf("x", "he"), false))
        assertEquals("a b c", "a-b_c".replaceAllOf(arrayOf("-", "_"), " "))

        val nav = BottomNavigationView(activity)
        listOf("1", "2", "3", "4").forEach { nav.menu.add(it) }
        // With four items, the label of item 2 is not visible at first. disableShiftMode must
        // return true and make that label visible.
        val shown = { nav.all().any { it is TextView && it.text == "2" && it.visibility == View.VISIBLE } }
        assertFalse(shown())
        assertTrue(nav.disableShiftMode())
        assertTrue(shown())
    }
}
