/*
 * Two string helpers. The prefix test returns true at the first match and false for an empty
 * array. The replace runs case-sensitively in array order, so each later pattern sees the output
 * of the earlier ones.
 */
package co.obrivel.android.tokotalk.extensions

fun String.startsWithAnyOf(strings: Array<String>, ignoreCase: Boolean): Boolean {
    for (string in strings) {
        if (this.startsWith(string, ignoreCase))
            return true
    }
    return false
}

fun String.replaceAllOf(strings: Array<String>, with: String): String {
    var result = this
    for (string in strings) {
        result = result.replace(string, with, false)
    }
    return result
}
