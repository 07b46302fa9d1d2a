/*
 * Runs an input method whose view holds a keyboard, a tab bar and one swappable panel (products,
 * quick replies or photos), all inside the inflated layout `view`. Tab clicks go through setTab,
 * which marks the selected tab and calls one show* function; each show* function removes the other
 * panels, so at most one panel is attached at a time. Keys from the keyboard view arrive at onKey,
 * which sends each code to the separator, delete, shift, mode-change or character handler. While
 * `activeInput` points at the search field, characters, backspace and enter edit that field
 * instead of the editor, and enter reopens the products panel with the typed term.
 * onCreateInputView must run before setTab or any show* function, because `view`, `tabView` and
 * `tabSearchView` are lateinit and are only set there.
 */
package co.obrivel.android.tokotalk.keyboard

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.inputmethodservice.InputMethodService
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.os.IBinder
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import co.obrivel.android.tokotalk.App
import co.obrivel.android.tokotalk.MainActivity
import co.obrivel.android.tokotalk.R
import co.obrivel.android.tokotalk.keyboard.photos.PhotosView
import co.obrivel.android.tokotalk.keyboard.products.ProductsView
import co.obrivel.android.tokotalk.keyboard.quickreply.QuickReplyView
import co.obrivel.android.tokotalk.model.Product

/**
 * One instance listens to the keyboard view and to all three panels, so key events and panel
 * callbacks share the same tab and input state.
 */
class SoftKeyboard : InputMethodService(), KeyboardView.OnKeyboardActionListener, ProductsView.ProductsViewInterface, QuickReplyView.QuickReplyViewInterface, PhotosView.PhotosViewInterface {

    /**
     * Stays null until onCreateInputView, which is why most calls on it go through safe calls.
     */
    private var mInputView: LatinKeyboardView? = null
    private lateinit var tabView: ViewGroup
    private lateinit var tabSearchView: View
    private var tabSearchInput: TextView? = null
    /**
     * When non-null, typed characters, backspace and enter edit this TextView instead of the
     * connected editor. It is only ever set to tabSearchInput or back to null.
     */
    private var activeInput: TextView? = null
    /**
     * Loaded in onCreate; each single character in this string counts as a word separator.
     */
    private var wordSeparators: String? = null
    private lateinit var view: ViewGroup

    private var productsView: ProductsView? = null
    private var quickRepliesView: QuickReplyView? = null
    private var photosView: PhotosView? = null

    /**
     * Stays unchanged while the search bar is shown, so the search back button can restore the tab
     * that was active before.
     */
    private var currentTab = TAB_KEYBOARD
    private val mComposing = StringBuilder()
    private var mInputMethodManager: InputMethodManager? = null

    private var mQwertyKeyboard: LatinKeyboard? = null
    private var mSymbolsKeyboard: LatinKeyboard? = null
    private var mSymbolsShiftedKeyboard: LatinKeyboard? = null
    private var mCurKeyboard: LatinKeyboard? = null
    /**
     * Time of the previous shift press, used to detect a double press; 0 means no press is
     * pending.
     */
    private var mLastShiftTime: Long = 0
    private var mMetaState: Long = 0
    private var mCapsLock: Boolean = false
    /**
     * Stays 0 until the keyboard's first pre-draw, so a panel created before that is initialised
     * with height 0.
     */
    private var keyboardHeight = 0

    companion object {
        internal val PROCESS_HARD_KEYS = true
        internal val DEBUG = false
        internal val NOT_A_LENGTH = -1

        /**
         * These values must match the order of the children in the tab bar, because each child's
         * click handler passes its loop index to setTab.
         */
        internal val TAB_KEYBOARD = 0
        internal val TAB_PRODUCTS = 1
        internal val TAB_QUICKREPLY = 2
        internal val TAB_APP = 3
    }

    /**
     * Window token of the input method's dialog, or null before that window exists; the input
     * method manager needs it to switch methods.
     */
    private val token: IBinder?
        get() {return window?.window?.attributes?.token}

    override fun onCreate() {
        super.onCreate()
        mInputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        wordSeparators = resources.getString(R.string.word_separators)
    }

    override fun onInitializeInterface() {
        mQwertyKeyboard = LatinKeyboard(this, R.xml.qwerty)
        mSymbolsKeyboard = LatinKeyboard(this, R.xml.symbols)
        mSymbolsShiftedKeyboard = LatinKeyboard(this, R.xml.symbols_shift)
    }

    /**
     * Builds the whole input view: keyboard, tab bar with click handlers, search bar with its back
     * button, and the initial keyboard tab.
     */
    override fun onCreateInputView(): View {
        view = layoutInflater.inflate(R.layout.input, null) as ViewGroup

        mInputView = view.findViewById<LatinKeyboardView>(R.id.keyboard)
        mInputView?.setOnKeyboardActionListener(this)
        setLatinKeyboard(mQwertyKeyboard)

        // Remember the keyboard height once it is laid out, so the tab views can match it
        mInputView?.getViewTreeObserver()?.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself, so the height is recorded only on the first
                // pre-draw; returning true lets that draw go ahead.
                mInputView?.getViewTreeObserver()?.removeOnPreDrawListener(this)
                keyboardHeight = mInputView?.getHeight() ?: 0
                return true
            }
        })

        tabView = view.findViewById<ViewGroup>(R.id.tab)
        // Each iteration captures its own `i`, so the first child selects tab 0, the second tab 1,
        // and so on.
        for ( i in 0 until tabView.childCount ) {
            tabView.getChildAt(i).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    setTab(i)
                }
            })
        }

        tabSearchView = view.findViewById(R.id.tabSearch)
        tabSearchInput = tabSearchView.findViewById<TextView>(R.id.tabSearchInput)
        tabSearchView.findViewById<View>(R.id.tabSearchBack).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Clearing activeInput sends keys back to the editor. Re-applying currentTab
                // restores the tab bar and rebuilds that tab's view; after searchProducts, for
                // example, currentTab is still TAB_PRODUCTS, so the products panel comes back.
                activeInput = null
                setTab(currentTab)
            }
        })
        setTab(TAB_KEYBOARD)

        return view
    }

    private fun setTab(index: Int) {
        // The app tab only launches the activity, in a task of its own as a service must.
        // currentTab and the selected tab stay as they were.
        if ( index == TAB_APP ) {
            var intent = Intent(applicationContext, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            return
        }
        currentTab = index

        // Marks only the child whose index equals the new tab as selected.
        for ( i in 0 until tabView.childCount ) {
            var view = tabView.getChildAt(i)
            view.isSelected = (i == currentTab)
        }

        // Any tab change hides the search bar and shows the tab bar again.
        tabView.visibility = View.VISIBLE
        tabSearchView.visibility = View.GONE

        // Only these three indices have a view to show. The photos panel is not reached from here;
        // it opens only through captureScreen.
        if ( currentTab == TAB_KEYBOARD ) {
            showKeyboard()
        } else if ( currentTab == TAB_PRODUCTS ) {
            showProductsView()
        } else if ( currentTab == TAB_QUICKREPLY ) {
            showQuickReplies()
        }
    }

    /**
     * Shows the keyboard and removes every panel. The photos panel is also destroyed before its
     * reference is dropped.
     */
    private fun showKeyboard() {
        mInputView?.visibility = View.VISIBLE
        if ( productsView != null ) {
            view.removeView(productsView)
            productsView = null
        }
        if ( quickRepliesView != null ) {
            view.removeView(quickRepliesView)
            quickRepliesView = null
        }
        if ( photosView != null ) {
            view.removeView(photosView)
            photosView?.destroy()
            photosView = null
        }
    }

    /**
     * Unlike the other show functions, this one always builds a new products view, even if one is
     * attached, so a new search list takes effect.
     */
    private fun showProductsView( search: List<String>? = null ) {
        if ( productsView != null ) view.removeView(productsView)
        mInputView?.visibility = View.GONE
        if ( quickRepliesView != null ) {
            view.removeView(quickRepliesView)
            quickRepliesView = null
        }
        if ( photosView != null ) {
            view.removeView(photosView)
            photosView?.destroy()
            photosView = null
        }

        productsView = ProductsView(baseContext, null, 0)
        productsView!!.search = search
        // Passes the measured keyboard height so the panel is sized to it.
        productsView?.init(keyboardHeight)
        productsView?.listener = this
        view.addView(productsView)
    }

    /**
     * Returns early if the photos panel already exists. Otherwise it hides the keyboard, removes
     * the other panels and attaches a new photos panel.
     */
    private fun showPhotosView() {
        if ( photosView != null ) return

        mInputView?.visibility = View.GONE
        if ( quickRepliesView != null ) {
            view.removeView(quickRepliesView)
            quickRepliesView = null
        }
        if ( productsView != null ) {
            view.removeView(productsView)
            productsView = null
        }

        photosView = PhotosView(baseContext, null, 0)
        photosView!!.init(keyboardHeight)
        photosView?.listener = this
        view.addView(photosView)
    }

    /**
     * Returns early if the quick replies panel already exists. Otherwise it hides the keyboard,
     * removes the other panels and attaches a new quick replies panel.
     */
    private fun showQuickReplies() {
        if ( quickRepliesView != null ) return

        mInputView?.visibility = View.GONE
        if ( productsView != null ) {
            view.removeView(productsView)
            productsView = null
        }
        if ( photosView != null ) {
            view.removeView(photosView)
            photosView?.destroy()
            photosView = null
        }

        quickRepliesView = QuickReplyView(baseContext, null, 0)
        quickRepliesView!!.init(keyboardHeight)
        quickRepliesView?.listener = this
        view.addView(quickRepliesView)
    }

    /**
     * Acts only while the search field is active. activeInput is cleared first so that later keys
     * go to the editor. For example, typing "shoe" and pressing enter calls
     * showProductsView(listOf("shoe")), while the search bar stays visible.
     */
    private fun commitInput( text: String? ) {
        if ( activeInput == tabSearchInput ) {
            activeInput = null
            if ( text == null ) {
                showProductsView()
            } else {
                showProductsView(listOf(text))
            }
        }
    }

    /**
     * Turns the header into the search bar, empties the field, sends keystrokes to it and shows
     * the keyboard; currentTab is left unchanged.
     */
    override fun searchProducts() {
        tabSearchView.visibility = View.VISIBLE
        tabView.visibility = View.GONE
        tabSearchInput?.text = ""
        tabSearchInput?.visibility = View.VISIBLE
        activeInput = tabSearchInput
        showKeyboard()
    }

    /**
     * Shows the search bar with its input hidden but still taking up space (INVISIBLE), so only
     * its back button is usable, and opens the photos panel.
     */
    override fun captureScreen() {
        tabSearchView.visibility = View.VISIBLE
        tabView.visibility = View.GONE
        tabSearchInput?.visibility = View.INVISIBLE
        activeInput = null
        showPhotosView()
    }

    /**
     * setTab removes any panel and shows the keyboard before the editor's text is replaced.
     */
    override fun sendText( text: String ) {
        setTab(TAB_KEYBOARD)
        // The composing region covers the field from its start, so the following setComposingText
        // replaces that content with the given text, which is then committed with the cursor after
        // it.
        currentInputConnection.setComposingRegion(0, Integer.MAX_VALUE)
        currentInputConnection.setComposingText(text, 1)
        currentInputConnection.finishComposingText()
    }

    /**
     * Builds a link from three parts; for example, a landing base "base", vendor id "v1" and
     * product id 7 give "base/v1/product/7". If either the base or the vendor id is null, nothing
     * is sent, but the keyboard tab is still shown.
     */
    override fun onProductSelected(product: Product) {
        setTab(TAB_KEYBOARD)
        var landingBase = App.prefs?.landingBase
        var vendor = product.vendor?.uniqueId
        if ( landingBase != null && vendor != null ) {
            sendText(landingBase + "/" + vendor + "/product/" + product.id)
        }
    }

    override fun onPhotoSelected(bitmap: Bitmap) {
        setTab(TAB_KEYBOARD)
    }

    /**
     * The language switch key is shown only when the input method manager says that offering the
     * next input method makes sense; it is hidden when the manager is null.
     */
    private fun setLatinKeyboard(nextKeyboard: LatinKeyboard?) {
        var shouldSupportLanguageSwitchKey =
                mInputMethodManager?.shouldOfferSwitchingToNextInputMethod(token) ?: false
        nextKeyboard?.setLanguageSwitchKeyVisibility(shouldSupportLanguageSwitchKey)
        mInputView?.setKeyboard(nextKeyboard)
    }

    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)

        // Reset our state.  We want to do this even if restarting, because
        // the underlying state of the text editor could have changed in any way.
        mComposing.setLength(0)

        if (!restarting) {
            // Clear shift states.
            mMetaState = 0
        }

        // Only the class bits of inputType decide the keyboard. The chosen keyboard is stored here
        // and applied later in onStartInputView.
        when (attribute.inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_DATETIME ->
                // Numbers and dates default to the symbols keyboard, with
                // no extra features.
                mCurKeyboard = mSymbolsKeyboard

            InputType.TYPE_CLASS_PHONE ->
                // Phones will also default to the symbols keyboard.
                mCurKeyboard = mSymbolsKeyboard

            InputType.TYPE_CLASS_TEXT -> {
                // This is general text editing.  We will default to the
                // normal alphabetic keyboard.
                mCurKeyboard = mQwertyKeyboard
                // The keyboard view may still show the previous keyboard at this point, and
                // updateShiftKeyState only acts when that keyboard is qwerty.
                updateShiftKeyState(attribute)
            }

            else -> {
                // For all unknown input types, default to the alphabetic
                // keyboard.
                mCurKeyboard = mQwertyKeyboard
                updateShiftKeyState(attribute)
            }
        }
        // Every branch above assigns mCurKeyboard, so it is non-null as long as
        // onInitializeInterface has built the keyboards.
        mCurKeyboard!!.setImeOptions(getResources(), attribute.imeOptions)
    }

    override fun onFinishInput() {
        super.onFinishInput()

        // Clear current composing text and candidates.
        mComposing.setLength(0)
        setCandidatesViewShown(false)
        // Resets to the alphabetic keyboard, so the next field starts from qwerty unless
        // onStartInput picks another.
        mCurKeyboard = mQwertyKeyboard

        if (mInputView != null) {
            mInputView!!.closing()
        }
    }

    override fun onStartInputView(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInputView(attribute, restarting)
        // Apply the selected keyboard to the input view.
        setLatinKeyboard(mCurKeyboard)
        // Resets the keyboard view's transient state each time the input view starts.
        mInputView?.closing()
    }

    override fun onUpdateSelection(
            oldSelStart: Int,
            oldSelEnd: Int,
            newSelStart: Int,
            newSelEnd: Int,
            candidatesStart: Int,
            candidatesEnd: Int) {
        super.onUpdateSelection(
                oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)

        // If the current selection in the text view changes, we should
        // clear whatever candidate text we have.
        if (mComposing.length > 0 && (newSelStart != candidatesEnd
                        || newSelEnd != candidatesEnd)) {
            mComposing.setLength(0)
            val ic = currentInputConnection
            ic?.finishComposingText()
        }
    }

    /**
     * Handles hardware keys. Delete is consumed only while composing text exists; every other key
     * except enter goes to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DEL ->
                // Handle backspace.
                if (mComposing.length > 0) {
                    onKey(Keyboard.KEYCODE_DELETE, null)
                    return true
                }

            KeyEvent.KEYCODE_ENTER ->
                // Let the underlying text editor always handle these.
                return false

            else -> {
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun commitTyped(inputConnection: InputConnection) {
        if (mComposing.length > 0) {
            inputConnection.commitText(mComposing, mComposing.length)
            mComposing.setLength(0)
        }
    }

    /**
     * Runs only while the qwerty keyboard is shown. Shift follows the editor's cursor caps mode
     * (non-zero at, for example, a sentence start in a field that asks for it), and caps lock
     * forces shift on.
     */
    private fun updateShiftKeyState(attr: EditorInfo?) {
        if (attr != null && mInputView != null && mQwertyKeyboard === mInputView!!.getKeyboard()) {
            var caps = 0
            val ei = getCurrentInputEditorInfo()
            if (ei != null && ei.inputType != InputType.TYPE_NULL) {
                caps = getCurrentInputConnection().getCursorCapsMode(attr.inputType)
            }
            mInputView!!.setShifted(mCapsLock || caps != 0)
        }
    }

    private fun keyDownUp(keyEventCode: Int) {
        currentInputConnection.sendKeyEvent(
                KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode))
        currentInputConnection.sendKeyEvent(
                KeyEvent(KeyEvent.ACTION_UP, keyEventCode))
    }

    /**
     * Called only for word separators. Newline either submits the search field or sends an enter
     * key event. A digit is mapped to its key code, so '5' becomes 53 - 48 + KEYCODE_0, which is
     * KEYCODE_5.
     */
    private fun sendKey(keyCode: Int) {
        when (keyCode) {
            '\n'.toInt() -> {
                if ( activeInput != null ) {
                    commitInput(activeInput!!.getText().toString())
                } else {
                    keyDownUp(KeyEvent.KEYCODE_ENTER)
                }
            }
            in '0'.toInt()..'9'.toInt() -> keyDownUp(keyCode - '0'.toInt() + KeyEvent.KEYCODE_0)
            else -> {
                // Other separators, such as a space, go to an active tab field like any character.
                if ( activeInput != null ) {
                    handleCharacter(keyCode, null)
                } else {
                    currentInputConnection.commitText(keyCode.toChar().toString(), 1)
                }
            }
        }
    }

    // Implementation of OnKeyboardActionListener

    override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
        // Separators are checked first. Any composing text is committed before the separator is
        // sent, and shift is re-evaluated afterwards.
        if (isWordSeparator(primaryCode)) {
            // Handle separator
            if (mComposing.length > 0) {
                commitTyped(currentInputConnection)
            }
            sendKey(primaryCode)
            updateShiftKeyState(getCurrentInputEditorInfo())
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            handleBackspace()
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            handleShift()
        } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            handleClose()
            return
        } else if (primaryCode == LatinKeyboardView.KEYCODE_LANGUAGE_SWITCH) {
            handleLanguageSwitch()
            return
        } else if (primaryCode == LatinKeyboardView.KEYCODE_OPTIONS) {
            // The options key does nothing.
        } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE
                && mInputView != null) {
            // Toggles between qwerty and the symbols keyboard; both symbol layouts go back to
            // qwerty.
            val current = mInputView!!.getKeyboard()
            if (current == mSymbolsKeyboard || current == mSymbolsShiftedKeyboard) {
                setLatinKeyboard(mQwertyKeyboard)
            } else {
                setLatinKeyboard(mSymbolsKeyboard)
                // Entering symbols always starts unshifted.
                mSymbolsKeyboard!!.setShifted(false)
            }
        } else {
            handleCharacter(primaryCode, keyCodes)
        }
    }

    override fun onPress(primaryCode: Int) {
    }

    override fun onRelease(primaryCode: Int) {
    }

    /**
     * Compares the code as a one-character string; returns false if the separators were never
     * loaded.
     */
    private fun isWordSeparator(code: Int): Boolean {
        val separators = wordSeparators
        return separators?.contains(code.toChar().toString()) ?: false
    }

    override fun onText(text: CharSequence) {
        val ic = currentInputConnection
        if (ic == null) return
        // The batch edit groups the commit of composing text and the new text, so the editor sees
        // them as one change.
        ic.beginBatchEdit()
        if (mComposing.length > 0) {
            commitTyped(ic)
        }
        ic.commitText(text, 0)
        ic.endBatchEdit()
        updateShiftKeyState(getCurrentInputEditorInfo())
    }

    override fun swipeRight() {}

    override fun swipeLeft() {
        handleBackspace()
    }

    override fun swipeDown() {
        handleClose()
    }

    override fun swipeUp() {
    }

    /**
     * In the search field, this drops the last character and does nothing on an empty field. In
     * the editor, composing text "ab" becomes "a", a single composing character is cleared, and
     * with no composing text a delete key event is sent.
     */
    private fun handleBackspace() {
        if ( activeInput != null ) {
            var str = activeInput!!.text?.toString()
            if ( str != null && str.length > 0 ) {
                activeInput?.text = str.subSequence(0, str.length - 1)
            }
            return
        }
        val length = mComposing.length
        if (length > 1) {
            mComposing.delete(length - 1, length)
            currentInputConnection.setComposingText(mComposing, 1)
        } else if (length > 0) {
            mComposing.setLength(0)
            currentInputConnection.commitText("", 0)
        } else {
            keyDownUp(KeyEvent.KEYCODE_DEL)
        }
        // Deleting can move the cursor back to a position that needs capitals, so shift is
        // re-evaluated.
        updateShiftKeyState(getCurrentInputEditorInfo())
    }

    /**
     * Characters for the search field are appended as typed, without the shift state applied. For
     * the editor, a code is upper-cased only while the input view is shown and shifted.
     */
    private fun handleCharacter(primaryCode: Int, keyCodes: IntArray?) {
        var primaryCode = primaryCode
        if ( activeInput != null ) {
            activeInput?.text = (activeInput?.text?.toString() ?: "") + primaryCode.toChar().toString()
            return
        }
        if (isInputViewShown) {
            if (mInputView!!.isShifted()) {
                primaryCode = Character.toUpperCase(primaryCode)
            }
        }
        currentInputConnection.commitText(primaryCode.toChar().toString(), 1)
    }

    /**
     * On qwerty, shift toggles shifting, and a double press toggles caps lock. On the symbol
     * keyboards, it swaps between the plain and shifted layouts, setting each one's shift flag to
     * match.
     */
    private fun handleShift() {
        if (mInputView == null) {
            return
        }

        val currentKeyboard = mInputView!!.getKeyboard()
        if (mQwertyKeyboard === currentKeyboard) {
            // Alphabet keyboard
            checkToggleCapsLock()
            // With caps lock on, shift stays on; otherwise the current shift state is flipped.
            mInputView!!.setShifted(mCapsLock || !mInputView!!.isShifted())
        } else if (currentKeyboard === mSymbolsKeyboard) {
            mSymbolsKeyboard!!.setShifted(true)
            setLatinKeyboard(mSymbolsShiftedKeyboard)
            mSymbolsShiftedKeyboard!!.setShifted(true)
        } else if (currentKeyboard === mSymbolsShiftedKeyboard) {
            mSymbolsShiftedKeyboard!!.setShifted(false)
            setLatinKeyboard(mSymbolsKeyboard)
            mSymbolsKeyboard!!.setShifted(false)
        }
    }

    /**
     * Commits any composing text before hiding the window; mInputView must be non-null here.
     */
    private fun handleClose() {
        commitTyped(currentInputConnection)
        requestHideSelf(0)
        mInputView!!.closing()
    }

    private fun handleLanguageSwitch() {
        // Passing false lets the switch move to another input method, not just to another subtype
        // of this one.
        mInputMethodManager?.switchToNextInputMethod(token, false)
    }

    /**
     * Two shift presses within 800 ms toggle caps lock. For example, a press at 1000 stores 1000;
     * a press at 1500 sees 1800 > 1500, toggles caps lock and resets the time to 0; a press at
     * 1700 then sees 800 > 1700 fail, so it just stores 1700.
     */
    private fun checkToggleCapsLock() {
        val now = System.currentTimeMillis()
        if (mLastShiftTime + 800 > now) {
            mCapsLock = !mCapsLock
            mLastShiftTime = 0
        } else {
            mLastShiftTime = now
        }
    }
}
