/*
 * Tests the keyboard's photo picker against a content provider registered under the media
 * authority, which serves three rows in two buckets. openPhotos builds SoftKeyboard's input view,
 * adds it to a window, opens the products tab and taps its second row to reach PhotosView. The
 * tests check how the search bar is reused as a back bar, the grid's item count, and the broadcast
 * receiver PhotosView registers and drops. They also check the permission screen's request and the
 * reload after a grant, and that picking a photo brings the keyboard view back.
 */
package co.obrivel.android.tokotalk.keyboard.photos

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import co.obrivel.android.tokotalk.Host
import co.obrivel.android.tokotalk.R
import co.obrivel.android.tokotalk.keyboard.SoftKeyboard
import co.obrivel.android.tokotalk.keyboard.products.ProductsView
import co.obrivel.android.tokotalk.settings.PhotosPermissionActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotosViewTest {
    private val app = Host.start()

    /** The gallery: three photos in two albums. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        // Returns the three rows for any query with up to three path segments. A deeper URI, such
        // as one with an item id appended, gets a null cursor.
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                if (u.pathSegments.size > 3) null else MatrixCursor(arrayOf("_id", "bucket_display_name", "bucket_id")).apply {
                    // Rows 1 and 3 share bucket a, so the grid, which shows every album's photos,
                    // holds three items.
                    addRow(arrayOf(1, "A", "a")); addRow(arrayOf(2, "B", "b")); addRow(arrayOf(3, "A", "a"))
                }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private lateinit var input: ViewGroup

    /**
     * The one direct child of class c, or null when there is none or more than one.
     */
    private fun <T> ViewGroup.child(c: Class<T>) = (0 until childCount).map(::getChildAt).filterIsInstance(c).singleOrNull()
    private fun photos() = input.child(PhotosView::class.java)
    private fun grid() = photos()!!.getChildAt(0) as RecyclerView
    private fun v(id: Int) = input.findViewById<View>(id)

    /** The keyboard in a window, its products tab, then the screenshot option. */
    private fun openPhotos() {
        // Registers Media under the "media" authority, the one MediaStore URIs use, so the
        // picker's queries reach it.
        Robolectric.setupContentProvider(Media::class.java, "media")
        Host.useServer()
        val kb = Robolectric.buildService(SoftKeyboard::class.java).create().get()
        // Calls onInitializeInterface before onCreateInputView, the same order InputMethodService
        // uses. Adding the view to the window manager then lets it lay out.
        kb.onInitializeInterface()
        input = kb.onCreateInputView() as ViewGroup
        app.getSystemService(WindowManager::class.java).addView(input, WindowManager.LayoutParams())
        Host.await { input.height > 0 }
        (v(R.id.tab) as ViewGroup).getChildAt(1).performClick()
        // Waits for the products list and binds row 1, the screenshot option that opens
        // PhotosView.
        Host.await { input.child(ProductsView::class.java)?.getChildAt(0) != null }
        val products = input.child(ProductsView::class.java)!!.getChildAt(0) as RecyclerView
        Host.await { products.findViewHolderForAdapterPosition(1) != null }
        products.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // PhotosView is ready once it has its one child, the grid.
        Host.await { photos()?.childCount == 1 }
    }

    @Test
    fun screenshotOptionShowsBackBarAndEveryAlbumsPhotosAndLeavingUnregisters() {
        // The permission is granted before opening, so the grid loads at once and no permission
        // screen starts.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        openPhotos()
        assertEquals(View.VISIBLE, v(R.id.tabSearch).visibility)
        assertEquals(View.GONE, v(R.id.tab).visibility)
        // The search bar now serves as a back bar: it is visible with its input invisible but
        // still taking space, and the tab row is gone.
        assertEquals(View.INVISIBLE, v(R.id.tabSearchInput).visibility)
        assertEquals(3, grid().adapter!!.itemCount)
        // The receiver is compared by identity, so leaving through back must unregister this exact
        // instance.
        val receiver = photos()!!.broadcaster
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver == receiver })
        v(R.id.tabSearchBack).performClick()
        assertNull(photos())
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver == receiver })
    }

    @Test
    fun permissionScreenRequestsItAndGrantReloadsGrid() {
        // Without the permission, opening photos starts PhotosPermissionActivity.
        openPhotos()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PhotosPermissionActivity::class.java.name, started.component!!.className)
        val activity = Robolectric.buildActivity(PhotosPermissionActivity::class.java, started).setup().get()
        activity.findViewById<Button>(R.id.button_permission).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(READ_EXTERNAL_STORAGE), request.requestedPermissions)
        // A denied result (-1) keeps the screen open. After the grant, a granted result (0)
        // finishes it and the grid reloads all three photos.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertFalse(activity.isFinishing)
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertTrue(activity.isFinishing)
        Host.await { grid().adapter!!.itemCount == 3 }
    }

    @Test
    fun pickingPhotoReturnsToKeyboard() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        openPhotos()
        // Waits for the first cell to bind before its photo's uri is read and tapped.
        Host.await { grid().findViewHolderForAdapterPosition(0) != null }
        // The photo's bytes, a 1x1 PNG (a provider's openFile stream can't be closed here without add-opens).
        shadowOf(app.contentResolver).registerInputStream((grid().adapter as PhotosView.ImageAdapter).photos[0].fileUri,
                Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0).inputStream())
        (grid().findViewHolderForAdapterPosition(0) as PhotoViewHolder).imageView!!.performClick()
        System.gc() // Picasso holds the pick's target weakly
        // Picasso's dispatcher batches results on the looper clock.
        Host.await { SystemClock.sleep(100); photos() == null }
        // PhotosView is gone and the keyboard view is visible again.
        assertEquals(View.VISIBLE, v(R.id.keyboard).visibility)
    }
}
