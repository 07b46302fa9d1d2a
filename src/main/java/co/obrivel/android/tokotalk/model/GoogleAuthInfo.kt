/*
 * Mutable holder for a Google sign-in account's email, names, user id and token, all nullable.
 */
package co.obrivel.android.tokotalk.model

class GoogleAuthInfo {
    var email: String? = null
    var name: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var userId: String? = null
    var token: String? = null
}
