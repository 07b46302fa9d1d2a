package co.obrivel.android.tokotalk.keyboard

import android.content.Context
import android.inputmethodservice.KeyboardView
import android.util.AttributeSet

/**
 * The keyboard view of layout `input`. Its own key codes are negative so they never clash with
 * characters.
 */
class LatinKeyboardView : KeyboardView {

    /**
     * Layout inflation calls this two-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    companion object {
        // LatinKeyboard looks up the switch key by -101, so the value and the layout's code must
        // agree.
        const val KEYCODE_OPTIONS = -100
        const val KEYCODE_LANGUAGE_SWITCH = -101
    }
}
