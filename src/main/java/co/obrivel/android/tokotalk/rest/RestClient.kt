/*
 * Declares the shop API's Retrofit interface and builds an implementation of it. Each call is a
 * GET relative to the base URL and returns an RxJava 2 Observable whose JSON body Gson parses into
 * the model classes. RestClient's OkHttp interceptor adds the stored API key as an x-apikey
 * header.
 */
package co.obrivel.android.tokotalk.rest

import co.obrivel.android.tokotalk.App
import co.obrivel.android.tokotalk.model.FAQ
import co.obrivel.android.tokotalk.model.FAQType
import co.obrivel.android.tokotalk.model.ListResponse
import co.obrivel.android.tokotalk.model.Product

import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {
    @GET("products")
    fun getProducts(@Query("page") page: Int, @Query("search") search: String): Observable<ListResponse<Product>>

    /**
     * Retrofit leaves a null search out of the query string.
     */
    @GET("faqs")
    fun getFAQs(@Query("page") page: Int, @Query("search") search: String?): Observable<ListResponse<FAQ>>

    @GET("faq-types")
    fun getFAQTypes(): Observable<List<FAQType>>
}

class RestClient(private val apiBase: String) {

    /**
     * Each call builds a new client and service; nothing here caches them.
     */
    fun getApiService(): ApiService {
        // The key is read per request, so logging in later needs no rebuild.
        val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val request = chain.request()
                    val apiKey = App.prefs?.apiKey
                    // With no stored key the request goes out unchanged, without the header.
                    chain.proceed(if (apiKey == null) request
                            else request.newBuilder().header("x-apikey", apiKey).build())
                }
                .build()
        // Retrofit rejects a base URL that does not end in '/'; 'products' under .../v1/ resolves
        // to .../v1/products.
        return Retrofit.Builder()
                .baseUrl(apiBase)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService::class.java)
    }
}
