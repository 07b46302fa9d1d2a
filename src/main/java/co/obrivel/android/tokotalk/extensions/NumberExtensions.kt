/*
 * Formats any number with US grouping, so 1234567.5 becomes "1,234,567.5".
 */
package co.obrivel.android.tokotalk.extensions

import java.text.NumberFormat
import java.util.Locale

fun Number.format(): String {
    val formatter = NumberFormat.getNumberInstance(Locale.US)
    return formatter.format(this)
}
