/*
 * Guides the user through enabling this app's keyboard and then making it the default, in three
 * steps. Every child of the root except the last is a step row. step is derived by updateStep from
 * the system's enabled and default input methods, and each assignment to it repaints all rows
 * through updateUI. updateStep runs on every resume and again after the input method picker
 * closes, so returning from system screens moves the wizard forward. Skipping, or tapping the last
 * row once it is current, sets keyboardWizardSeen and finishes.
 */
package co.obrivel.android.tokotalk.keyboard

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import co.obrivel.android.tokotalk.App
import co.obrivel.android.tokotalk.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

class KeyboardWizardActivity : AppCompatActivity() {

    /**
     * The first childCount-1 children are step rows, each expected to hold a TextView, a TextView
     * and an ImageView in that order.
     */
    lateinit var viewGroup: ViewGroup
    /**
     * Holds only the picker-polling subscription. It is cleared before each new poll and on pause.
     */
    internal var disposable = CompositeDisposable()
    /**
     * 0 means the keyboard is not enabled, 1 means enabled but not the default, 2 means it is the
     * default. The setter repaints even when the value does not change.
     */
    var step = 0
        set(value) {
            field = value
            updateUI()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keyboard_wizard)

        viewGroup = findViewById<ViewGroup>(R.id.root)

        findViewById<Button>(R.id.skip).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                App.prefs?.keyboardWizardSeen = true
                finish()
            }
        })

        // The last child is not a wizard step.
        for (i in 0 until viewGroup.childCount - 1) {
            // A row that is not a ViewGroup gets no listener. Rows past index 2 get a listener
            // that does nothing.
            val item = viewGroup.getChildAt(i) as? ViewGroup

            item?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {

                    when(i) {
                        0 -> startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
                        1 -> {
                            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            imm?.showInputMethodPicker()

                            // Poll until the picker closes and the window gets focus back.
                            disposable.clear()
                            // Ticks are moved to the main thread before any view is touched. The
                            // first focus check comes 300 ms after the picker opens.
                            disposable.add(Observable.interval(300, TimeUnit.MILLISECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(object : Consumer<Long> {
                                        override fun accept(tick: Long) {
                                            if (viewGroup.hasWindowFocus()) {
                                                disposable.clear()
                                                // Re-reads the default input method, so choosing
                                                // this keyboard in the picker jumps straight to step
                                                // 2.
                                                updateStep()
                                            }
                                        }
                                    }))
                        }
                        2 -> {
                            // Tapping the last row before the keyboard is the default does
                            // nothing.
                            if (step == i) {
                                App.prefs?.keyboardWizardSeen = true
                                finish()
                            }
                        }
                    }
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        updateStep()
    }

    override fun onPause() {
        super.onPause()
        // Stops polling while hidden. onResume recomputes the step anyway.
        disposable.clear()
    }

    override fun onBackPressed() {
        // Back navigation is disabled in the wizard
    }

    /**
     * The default check comes first because a default keyboard is also enabled. Checking enabled
     * first would stop at 1 when 2 applies.
     */
    internal fun updateStep() {
        when {
            isKeyboardCurrent() -> {
                step = 2
            }
            isKeyboardEnabled() -> {
                step = 1
            }
            else -> {
                step = 0
            }
        }
    }

    private fun updateUI() {
        for (i in 0 until viewGroup.childCount - 1) {
            val item = viewGroup.getChildAt(i) as? ViewGroup

            item?.let {
                // Only the current row is fully opaque. Finished rows and later rows are dimmed to
                // half.
                it.alpha = if (i == step) 1f else 0.5f
                it.setBackgroundColor(getItemBackgroundColor(i))

                // Children past index 2 are left as they are. A child at index 0 or 1 that is not
                // a TextView, or at index 2 that is not an ImageView, throws ClassCastException.
                for (j in 0..(it.childCount - 1)) {
                    when (j) {
                        0 -> {
                            val textView = it.getChildAt(j) as TextView
                            textView.setTextColor(getItemTextColor(i))
                        }
                        1 -> {
                            val textView = it.getChildAt(j) as TextView
                            textView.setTextColor(getItemTextColor(i))
                        }
                        2 -> {
                            val imageView = it.getChildAt(j) as ImageView
                            imageView.setImageResource(getIconRes(i))
                        }
                    }
                }
            }
        }
    }

    private fun isKeyboardEnabled(): Boolean {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val list = imm?.enabledInputMethodList
        // The package name is searched in the whole list's toString text rather than compared
        // entry by entry. A null service or list gives false.
        return list?.toString()?.contains(packageName) ?: false
    }

    private fun isKeyboardCurrent(): Boolean {
        val imManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        for (inputMethodInfo in imManager.enabledInputMethodList) {

            // The default input method id comes from secure settings. The first enabled entry with
            // that id decides the answer by its package, and no matching entry gives false.
            if (inputMethodInfo.id == Settings.Secure.getString(contentResolver,
                            Settings.Secure.DEFAULT_INPUT_METHOD)) {
                return inputMethodInfo.packageName == packageName
            }
        }

        return false
    }

    /**
     * Rows up to and including the current step get the primary color. For example, at step 1 rows
     * 0 and 1 are primary and row 2 keeps the wizard background.
     */
    private fun getItemBackgroundColor(itemIndex: Int): Int {
        return when {
            itemIndex <= step -> resources.getColor(R.color.colorPrimary)
            else -> resources.getColor(R.color.keyboardWizardBackground)
        }
    }

    /**
     * Finished rows show a check, the current row a white arrow and later rows a tinted arrow. At
     * step 2, rows 0 and 1 show checks.
     */
    private fun getIconRes(itemIndex: Int): Int {
        return when {
            itemIndex < step -> R.drawable.ic_check_white_24dp
            itemIndex == step -> R.drawable.ic_arrow_forward_white_24dp
            else -> R.drawable.ic_arrow_forward_tinted_24dp
        }
    }

    /**
     * Follows the same cutoff as the background: white text on primary rows, dark text on the
     * rest.
     */
    private fun getItemTextColor(itemIndex: Int): Int {
        return when {
            itemIndex <= step -> Color.WHITE
            else -> resources.getColor(R.color.keyboardWizardTextDark)
        }
    }
}
