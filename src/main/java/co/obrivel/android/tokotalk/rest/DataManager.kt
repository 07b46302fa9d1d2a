/*
 * Wraps ApiService's list calls so that each request runs on the injected scheduler and its result
 * is delivered on Android's main thread. Retrofit's Observables are cold, so nothing is sent until
 * a caller subscribes. The companion's calls post or delete a device token and post an advertising
 * id through Fuel instead. They return nothing to the caller, and a failure only writes a warning
 * to the log.
 */
package co.obrivel.android.tokotalk.rest

import android.util.Log

import co.obrivel.android.tokotalk.model.FAQ
import co.obrivel.android.tokotalk.model.FAQType
import co.obrivel.android.tokotalk.model.ListResponse
import co.obrivel.android.tokotalk.model.Product

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpDelete
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

import java.net.URLEncoder

class DataManager(private val apiService: ApiService, private val scheduler: Scheduler) {

    fun getProducts(page: Int, search: String): Observable<ListResponse<Product>> =
            apiService.getProducts(page, search).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())

    fun getFAQs(page: Int, search: String?): Observable<ListResponse<FAQ>> =
            apiService.getFAQs(page, search).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())

    fun getFAQTypes(): Observable<List<FAQType>> =
            apiService.getFAQTypes().subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())

    /**
     * Fire-and-forget calls through Fuel, whose basePath and x-apikey header App and Prefs set.
     */
    companion object {
        private const val TAG = "DataManager"

        fun postDeviceToken(token: String) {
            // Gson turns the one-entry map into a JSON object with a single token field.
            send("/device-tokens".httpPost().jsonBody(Gson().toJson(mapOf("token" to token))))
        }

        fun deleteDeviceToken(token: String) {
            // URLEncoder encodes for form data, so spaces come out as '+', which a path segment
            // would keep literally; swapping in %20 turns 'a b/c' into 'a%20b%2Fc'.
            send(("/device-tokens/" + URLEncoder.encode(token, "UTF-8").replace("+", "%20")).httpDelete())
        }

        fun postAdvertisingId(id: String) {
            send("/advertising-ids".httpPost().jsonBody(Gson().toJson(mapOf("advertising_id" to id))))
        }

        private fun send(request: Request) {
            // The success branch does nothing; a failure logs the method, the URL and the error
            // message under TAG.
            request.response { req, _, result ->
                result.fold({}, { Log.w(TAG, "${req.method} ${req.url} failed: ${it.message}") })
            }
        }
    }
}
