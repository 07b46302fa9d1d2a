/*
 * Runs SoftKeyboard as an input method under Robolectric, with the test playing the system's part.
 * show() builds an activity with a focused EditText and initialises the IME through its
 * InputMethod interface, using a proxy for privileged operations. It then starts input on the
 * editor's connection and shows the window. Tests press keys through onKey, tap tabs in the IME
 * window's decor view and read the visible texts. They check typed text, product and quick-reply
 * lists served by the test server, the app tab, throttling after a failed load, and the setup
 * wizard's steps. The helpers idle or advance the main looper so posted UI work runs before each
 * assertion.
 */
package co.obrivel.android.tokotalk.keyboard

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.*
import android.widget.EditText
import android.widget.TextView
import android.window.WindowContextController
import co.obrivel.android.tokotalk.*
import co.obrivel.android.tokotalk.keyboard.products.ProductsView
import com.android.internal.infra.AndroidFuture
import com.android.internal.inputmethod.IInputMethod
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SoftKeyboardTest {
    private val app = Host.start()
    private lateinit var ime: SoftKeyboard
    private lateinit var edit: EditText
    private lateinit var root: View
    /**
     * Set by the privileged-operations proxy once the IME asks to hide itself. The close-key
     * assertion reads it.
     */
    private var hideAsked = false

    /** The system's part: binds the keyboard to a focused editor and shows its window. */
    private fun show() {
        Host.useServer()
        val ac = Robolectric.buildActivity(Activity::class.java).setup()
        edit = EditText(ac.get())
        ac.get().setContentView(edit)
        edit.requestFocus()
        ime = Robolectric.buildService(SoftKeyboard::class.java).create().get()
        // Robolectric's window manager attaches no display area to the IME's window context
        ReflectionHelpers.getField<WindowContextController>(ime, "mController").mAttachedToDisplayArea = 1
        // The IME's InputMethod interface. initializeInternal, startInput and showSoftInput are
        // called on it in that order, the order the system uses to bring a keyboard up.
        val im = ime.onCreateInputMethodInterface() as InputMethod
        im.initializeInternal(IInputMethod.InitParams().apply {
            token = Binder()
            // Every privileged call lands in this proxy. It records a hideMySoftInput request and
            // completes any trailing AndroidFuture argument with false, so callers waiting on a
            // result are not left hanging.
            privilegedOperations = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputMethodPrivilegedOperations::class.java)) { _, m, a ->
                hideAsked = hideAsked || m.name == "hideMySoftInput"
                (a?.last() as? AndroidFuture<Any>)?.complete(false)
            } as IInputMethodPrivilegedOperations
        })
        val ei = EditorInfo()
        im.startInput(edit.onCreateInputConnection(ei), ei)
        im.showSoftInput(0, null)
        // The decor view of the IME's window. It is the root that every lookup below searches.
        root = ime.window.window!!.decorView
        ac.windowFocusChanged(true)
        // Polls until the keyboard view has a height and the editor's window has focus, since both
        // arrive through posted work.
        await { kb().height > 0 && edit.hasWindowFocus() }
    }

    private fun kb() = root.findViewById<LatinKeyboardView>(R.id.keyboard)
    /**
     * Each poll advances the paused main looper by 20 ms before testing the condition, so delayed
     * posts move forward while the test waits.
     */
    private fun await(c: () -> Boolean) = Host.await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); c() }
    /**
     * Sends each code as its own key, with that code as the only entry, then drains the looper so
     * the editor reflects it before the next key.
     */
    private fun key(vararg c: Int) = c.forEach { ime.onKey(it, intArrayOf(it)); shadowOf(Looper.getMainLooper()).idle() }
    private fun type(s: String) = key(*s.map { it.code }.toIntArray())
    /**
     * Collects the texts of visible TextViews depth first. A hidden view hides its whole subtree,
     * and other leaf views add nothing.
     */
    private fun shown(v: View): List<String> = if (!v.isShown) listOf() else if (v is TextView) listOf(v.text.toString())
        else if (v is ViewGroup) (0 until v.childCount).flatMap { shown(v.getChildAt(it)) } else listOf()
    private fun view(id: Int) = root.findViewById<View>(id)
    /**
     * A row is tapped through its R.id.image child rather than the row view itself.
     */
    private fun click(v: View) = v.findViewById<View>(R.id.image).performClick()

    /** Taps tab [i] and returns its view's [n]th list once it shows items. */
    private fun tab(i: Int, n: Int = 0): RecyclerView {
        (view(R.id.tab) as ViewGroup).getChildAt(i).performClick()
        return list(n)
    }
    private fun list(n: Int = 0): RecyclerView {
        // The lists sit in the fourth child of the keyboard's parent. The lambda re-reads it on
        // every poll, since that child may change after a tab tap.
        val input = kb().parent as ViewGroup
        val rv = { (input.getChildAt(3) as? ViewGroup)?.getChildAt(n) as? RecyclerView }
        // Waits until at least one row is bound, so the list returned is populated.
        await { rv()?.childCount ?: 0 > 0 }
        return rv()!!
    }
    /**
     * One entry per bound row: its first visible text, or null for a row with none, as the third
     * products row shows.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { shown(rv.getChildAt(it)).firstOrNull() }
    private fun at(rv: RecyclerView, p: Int): View {
        // Only bound positions have a view holder, so the list scrolls first and then waits for
        // layout to bind position p.
        rv.scrollToPosition(p)
        await { rv.findViewHolderForAdapterPosition(p) != null }
        return rv.findViewHolderForAdapterPosition(p)!!.itemView
    }

    @Test
    fun typesWithShiftCapsLockSymbolsDeleteEnterAndCloses() {
        show()
        // Two -1 presses lock caps, so "ab c" types "AB C". Two more unlock it, so "d" stays lower
        // case. A single -1 shifts only "E". Then -5 deletes the "2" and 10 adds the newline.
        key(-1, -1); type("ab c"); key(-1, -1); type("d"); key(-1); type("e f,12")
        key(-5, 10)
        assertEquals("AB CdE f,1\n", edit.text.toString())
        // Each press changes the layout, shown by its first key's code: -2 switches to a layout
        // starting with 49, -1 flips between 49 and 126, and the final -2 returns to a layout
        // starting with 113.
        assertEquals(listOf(49, 126, 49, 126, 113), listOf(-2, -1, -1, -1, -2).map { key(it); kb().keyboard.keys[0].codes[0] })
        // -3 closes the keyboard, and that request reaches the system as hideMySoftInput on the
        // proxy.
        key(-3)
        assertTrue(hideAsked)
    }

    @Test
    fun productsTabListsApiProductsAfterOptionsAndPickSendsVendorLink() {
        show()
        edit.setText("hi")
        var rv = tab(1)
        // Two option rows and a row without text come before the products from the API.
        assertEquals(listOf("Search", "Photos", null, "Batik Shirt Blue", "Batik Scarf Red", "Leather Wallet"), rows(rv))
        click(rv.getChildAt(3))
        // A pick replaces the editor's text, here "hi", with landingBase followed by the vendor
        // and product path.
        val link = App.prefs!!.landingBase + "/batik-house/product/1"
        assertEquals(link, edit.text.toString())
        rv = tab(1)
        at(rv, 6) // binding the last row loads the next page
        // Position 7 comes from the second page. Its product has no vendor, so picking it leaves
        // the editor's text unchanged.
        val noVendor = at(rv, 7)
        assertEquals("Woven Rattan Bag", shown(noVendor)[0])
        click(noVendor)
        assertEquals(link, edit.text.toString())
    }

    @Test
    fun searchBarTakesKeysAndEnterListsMatchesBackReturnsToTabs() {
        show()
        // Row 0 of the products tab is the Search option.
        tab(1).getChildAt(0).performClick()
        // While searching, keys go to the search bar, not the editor: three deletes trim "ba xy"
        // to "ba", and the editor stays empty.
        type("ba xy"); key(-5, -5, -5)
        assertEquals(listOf("‹ Back", "ba"), shown(view(R.id.tabSearch)))
        assertEquals("", edit.text.toString())
        // Enter runs the search. Matching ignores case, so "ba" also finds "Woven Rattan Bag".
        key(10)
        assertEquals(listOf("Batik Shirt Blue", "Batik Scarf Red", "Woven Rattan Bag"), rows(list()))
        (list().parent as ProductsView).search = listOf("wallet")
        await { rows(list()) == listOf("Leather Wallet") }
        view(R.id.tabSearchBack).performClick()
        assertTrue(view(R.id.tab).isShown)
        // Back restores the tab bar, and the products list starts again at its Search option.
        assertEquals("Search", rows(list())[0])
    }

    @Test
    fun quickRepliesFilterByTypeAddOpensAppAndTapSendsReply() {
        show()
        // The quick-replies tab holds two lists. The second one, n = 1, is the row of type
        // filters.
        val types = tab(2, 1)
        assertEquals(listOf("All", "Shipping", "Payment", "Returns", "+ Add"), (0..4).map { shown(at(types, it))[0] })
        // "+ Add" starts MainActivity at the quick-replies path. It needs FLAG_ACTIVITY_NEW_TASK
        // because it is started from the keyboard service, not from an activity.
        at(types, 4).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("quick-replies", started.getStringExtra(MainActivity.EXTRA_PATH))
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val (shipping, payment) = at(types, 1) to at(types, 2)
        // Payment is tapped before Shipping's response arrives, so the late Shipping page must not
        // overwrite the Payment list.
        shipping.performClick(); payment.performClick() // Shipping's page is still on its way
        await { rows(list()).size == 2 }
        // Gives any stale Shipping response time to arrive, then drains the looper so whatever it
        // posts has run before the check.
        Thread.sleep(300)
        await { true }
        assertEquals(listOf("We accept bank transfer and e-wallets.", "Please pay within 24 hours of ordering."), rows(list()))
        list().getChildAt(1).performClick()
        // After the reply is inserted, a following key still types into the editor, appending to
        // the reply.
        type("!")
        assertEquals("Please pay within 24 hours of ordering.!", edit.text.toString())
    }

    @Test
    fun appTabOpensMainActivity() {
        show()
        (view(R.id.tab) as ViewGroup).getChildAt(3).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun failedProductsLoadIsNotRetriedUntilTheListMoves() {
        show()
        // Swaps in another api key so that the products requests fail.
        App.prefs!!.apiKey = "revoked-key"
        val before = Host.server.requests.size
        (view(R.id.tab) as ViewGroup).getChildAt(1).performClick()
        // For one second of wall time, with the list left untouched, at most two products requests
        // may go out, so a failure does not start a retry loop.
        val until = System.currentTimeMillis() + 1000
        await { System.currentTimeMillis() > until }
        assertTrue(Host.server.requests.drop(before).count { "products" in it } <= 2)
    }

    @Test
    fun wizardStepFollowsKeyboardStateAndSkipOrLastStepFinish() {
        // Looks up the keyboard's own service in the manifest to build the InputMethodInfo whose
        // id and settings activity the wizard is tested with.
        val service = app.packageManager.queryIntentServices(Intent(InputMethod.SERVICE_INTERFACE).setPackage(app.packageName), PackageManager.GET_META_DATA)[0]
        val imi = InputMethodInfo(app, service)
        val settings = Intent(Intent.ACTION_MAIN).setClassName(imi.packageName, imi.settingsActivity)
        val c = Robolectric.buildActivity(KeyboardWizardActivity::class.java, settings).setup()
        val w = c.get()
        // The wizard is on step 0 until the keyboard is enabled. Pausing and resuming makes it
        // re-check, which moves it to step 1.
        assertEquals(0, w.step)
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(imi))
        c.pause().resume()
        assertEquals(1, w.step)
        // Tapping child 2 and then child 1 opens the picker. Choosing the keyboard there is
        // simulated by writing its id as the default input method.
        w.viewGroup.getChildAt(2).performClick()
        w.viewGroup.getChildAt(1).performClick() // the picker, where the keyboard is chosen
        c.windowFocusChanged(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, imi.id)
        // The sleep lets real time pass while the main looper stays paused, so the wizard's poll
        // cannot have updated the step yet.
        Thread.sleep(700)
        assertEquals(1, w.step) // the poll's ticks wait for the main thread, which owns the views
        Host.await { w.step == 2 }
        // Back on the last step neither finishes the wizard nor marks it as seen.
        w.onBackPressed()
        assertFalse(w.isFinishing || App.prefs!!.keyboardWizardSeen)
        // Child 2 on the last step finishes the wizard and records it as seen.
        w.viewGroup.getChildAt(2).performClick()
        assertTrue(w.isFinishing && App.prefs!!.keyboardWizardSeen)
        App.prefs!!.keyboardWizardSeen = false
        // With the seen flag reset, a new wizard can be ended at once with skip, which also
        // records it as seen.
        val skipped = Robolectric.buildActivity(KeyboardWizardActivity::class.java, settings).setup().get()
        skipped.findViewById<View>(R.id.skip).performClick()
        assertTrue(skipped.isFinishing && App.prefs!!.keyboardWizardSeen)
    }
}
