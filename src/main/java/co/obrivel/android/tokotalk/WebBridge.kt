/*
 * Declares login, sign-in, server-picking and URL-opening actions, plus three value queries that
 * an implementer supplies.
 */
package co.obrivel.android.tokotalk

interface WebBridge {
    fun onLoggedIn(apiKey: String)
    fun onLoggedOut()
    fun signInWithFB()
    fun signInToGoogle()
    fun pickServer()
    fun open(url: String)
    fun getHeight(): Int
    fun getVersionCode(): Int
    fun hasSchema(): Boolean
}
