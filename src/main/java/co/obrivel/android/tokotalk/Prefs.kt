/*
 * Provides typed accessors over one private SharedPreferences file. Each property reads or writes
 * its own key, and every write goes through apply, so it reaches memory at once and disk later.
 * Base URL properties never return null and fall back to EndPoint.PROD values, while endpointName
 * stays null until set, which MainActivity reads as a first-run sign. Setting apiKey or apiBase
 * also updates FuelManager's shared headers or base path and then calls App.setupDataManager, so
 * those writes reconfigure networking.
 */
package co.obrivel.android.tokotalk

import android.content.Context
import android.content.SharedPreferences

import co.obrivel.android.tokotalk.rest.EndPoint

import com.github.kittinunf.fuel.core.FuelManager

class Prefs(context: Context) {
    /**
     * Key strings: renaming one leaves values stored under the old name unread.
     */
    val PREFS_FILENAME = "co.obrivel.android.melbetra.prefs"
    val API_KEY = "apiKey"
    val DEVICE_TOKEN = "deviceToken"
    val ENDPOINT_NAME = "endpointName"
    val WEB_BASE = "webBase"
    val OBRIVEL_BASE = "obrivelBase"
    val AMPLITUDE_KEY = "amplitudeKey"
    val API_BASE = "apiBase"
    val LANDING_BASE = "landingBase"
    val KEYBOARD_WIZARD = "keyboardWizard"
    val LANDING_SENT = "landingSent"
    val ADVERTISING_ID = "advertisingId"

    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
    var landingSent: Boolean
        get() = prefs.getBoolean(LANDING_SENT, false)
        set(value) {
            prefs.edit().putBoolean(LANDING_SENT, value).apply()
        }

    var keyboardWizardSeen: Boolean
        get() = prefs.getBoolean(KEYBOARD_WIZARD, false)
        set(value) {
            prefs.edit().putBoolean(KEYBOARD_WIZARD, value).apply()
        }

    var advertisingId: String?
        get() = prefs.getString(ADVERTISING_ID, null)
        set(value) {
            prefs.edit().putString(ADVERTISING_ID, value).apply()
        }

    var apiKey: String?
        get() = prefs.getString(API_KEY, null)
        set(value) {
            prefs.edit().putString(API_KEY, value).apply()
            // A null key removes the stored value but leaves the current request headers in place.
            value?.let {
                // Replaces the whole header map, so any other base headers are dropped.
                FuelManager.instance.baseHeaders = mapOf("x-apikey" to it)
                App.setupDataManager()

            }
        }

    var deviceToken: String?
        get() = prefs.getString(DEVICE_TOKEN, null)
        set(value) {
            prefs.edit().putString(DEVICE_TOKEN, value).apply()
        }

    var apiBase: String
        get() = prefs.getString(API_BASE, EndPoint.PROD.apiBase) ?: ""
        set(value) {
            // remove everything after last "/"
            FuelManager.instance.basePath = value.substringBeforeLast("/")
            prefs.edit().putString(API_BASE, value).apply()
            // Runs after both the base path and the stored value are set.
            App.setupDataManager()
        }

    var webBase: String
        get() = prefs.getString(WEB_BASE, EndPoint.PROD.webBase) ?: ""
        set(value) {
            prefs.edit().putString(WEB_BASE, value).apply()
        }

    var obrivelBase: String
        get() = prefs.getString(OBRIVEL_BASE, EndPoint.PROD.obrivelBase) ?: ""
        set(value) {
            prefs.edit().putString(OBRIVEL_BASE, value).apply()
        }

    var amplitudeKey: String
        get() = prefs.getString(AMPLITUDE_KEY, EndPoint.PROD.amplitudeKey) ?: ""
        set(value) {
            prefs.edit().putString(AMPLITUDE_KEY, value).apply()
        }

    var landingBase: String
        get() = prefs.getString(LANDING_BASE, EndPoint.PROD.landingBase) ?: ""
        set(value) {
            prefs.edit().putString(LANDING_BASE, value).apply()
        }

    var endpointName: String?
        get() = prefs.getString(ENDPOINT_NAME, null)
        set(value) {
            prefs.edit().putString(ENDPOINT_NAME, value).apply()
        }
}
