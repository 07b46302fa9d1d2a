/*
 * Turns off item shifting in a BottomNavigationView by setting a private flag on its first child
 * menu view through reflection, then updating each item view. Returns true on success. Returns
 * false if there are no children, if the first child is not a BottomNavigationMenuView, or if the
 * field cannot be found or written.
 */
package melbetra.android.obrivel.co.melbetra.utils

import android.annotation.SuppressLint
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.util.Log

@SuppressLint("RestrictedApi")
fun BottomNavigationView.disableShiftMode(): Boolean {
    if (childCount == 0) return false

    val menuView = getChildAt(0) as? BottomNavigationMenuView ?: return false

    return try {
        // The shifting flag is private in the support library, so it is switched off through reflection
        val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
        shiftingMode.apply { isAccessible = true }.setBoolean(menuView, false)
        // Access to the field is switched back off once the value has been written.
        shiftingMode.apply { isAccessible = false }

        // Each item is set to non-shifting, and its checked state is re-applied from its menu item
        // data.
        for (i in 0..(menuView.childCount - 1)) {
            (menuView.getChildAt(i) as BottomNavigationItemView).apply {
                setShiftingMode(false)
                setChecked(itemData.isChecked)
            }
        }

        true
    } catch (e: NoSuchFieldException) {
        Log.e("BNVHelper", "Unable to get shift mode field", e)
        false
    } catch (e: IllegalAccessException) {
        Log.e("BNVHelper", "Unable to change value of shift mode", e)
        false
    }
}
