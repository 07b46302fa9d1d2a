package co.obrivel.android.tokotalk.keyboard

import android.content.Context
import android.content.res.Resources
import android.inputmethodservice.Keyboard
import android.view.inputmethod.EditorInfo

/**
 * A keyboard whose Enter key names the editor's action and whose language switch key can be
 * hidden. Keys are found by code: 10 for Enter, KEYCODE_LANGUAGE_SWITCH for the switch key.
 */
class LatinKeyboard(context: Context, xmlLayoutResId: Int) : Keyboard(context, xmlLayoutResId) {

    // The super constructor has loaded the keys by the time these initialisers run.
    private val enterKey: Keyboard.Key? = findKey(10)
    /**
     * Kept from the loaded key, so showing the key again restores what hiding cleared. Without a
     * switch key the width is 0 and the label and icon are null.
     */
    private val switchKey: Keyboard.Key? = findKey(LatinKeyboardView.KEYCODE_LANGUAGE_SWITCH)
    private val switchWidth = switchKey?.width ?: 0
    private val switchLabel = switchKey?.label
    private val switchIcon = switchKey?.icon

    /**
     * Only a key's first code is compared, and keys without codes are skipped. With two matches,
     * the earlier key in the layout wins.
     */
    private fun findKey(code: Int): Keyboard.Key? = keys.firstOrNull { it.codes?.firstOrNull() == code }

    /**
     * A hidden switch key keeps its place in the row but has no width, label or icon. Other keys
     * do not move.
     */
    fun setLanguageSwitchKeyVisibility(visible: Boolean) {
        val key = switchKey ?: return
        key.width = if (visible) switchWidth else 0
        key.label = if (visible) switchLabel else null
        key.icon = if (visible) switchIcon else null
    }

    /**
     * Labels the Enter key after the editor's action; no action, or IME_FLAG_NO_ENTER_ACTION, gives
     * the plain return label.
     */
    fun setImeOptions(res: Resources, options: Int) {
        val key = enterKey ?: return
        // The icon is cleared so the label is drawn.
        key.icon = null
        // IME_FLAG_NO_ENTER_ACTION is kept in the mask, so a set flag makes the value match no
        // action. For example, SEND plus the flag falls to the return label.
        key.label = when (options and (EditorInfo.IME_MASK_ACTION or EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            EditorInfo.IME_ACTION_GO -> "Go"
            EditorInfo.IME_ACTION_NEXT -> "Next"
            EditorInfo.IME_ACTION_SEARCH -> "Search"
            EditorInfo.IME_ACTION_SEND -> "Send"
            EditorInfo.IME_ACTION_DONE -> "Done"
            else -> "\u23CE"
        }
    }
}
