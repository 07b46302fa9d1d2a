/*
 * Carries a Facebook sign-in's token and user id, both nullable and mutable.
 */
package co.obrivel.android.tokotalk.model

class FBLoginResult {
    var token: String? = null
    var userId: String? = null
}
