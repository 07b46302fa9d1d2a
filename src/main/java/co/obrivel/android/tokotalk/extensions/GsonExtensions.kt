/*
 * Parses JSON into a reified generic type through an anonymous TypeToken.
 */
package co.obrivel.android.tokotalk.extensions

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

inline fun <reified T> Gson.fromJson(json: String): T = this.fromJson<T>(json, object : TypeToken<T>() {}.type)
