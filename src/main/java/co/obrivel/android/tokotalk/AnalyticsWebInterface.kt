/*
 * Bridges analytics calls from web page JavaScript to native SDKs: each @JavascriptInterface
 * method takes an event name or user value, plus a JSON string of parameters where needed.
 * bundleFromJson flattens the JSON into a Bundle of string values. That Bundle goes to Firebase
 * and the Facebook logger, and also to Amplitude and Adjust for names found in the two lookup
 * maps. Firebase and the Facebook logger are created once per instance from the given Context,
 * while Amplitude and Adjust are used through their shared singletons. setUserId is the method
 * here that initializes Amplitude for a user.
 */
package co.obrivel.android.tokotalk

import android.content.Context
import android.os.Bundle
import android.webkit.JavascriptInterface

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics

import java.math.BigDecimal
import java.util.Currency

import org.json.JSONException
import org.json.JSONObject

class AnalyticsWebInterface(private val context: Context) {
    companion object {
        val TAG = "AnalyticsWebInterface"
    }

    /**
     * Maps web event names to the Amplitude event names sent for them, so "ProductAdded" goes out
     * as "Product Added". Names missing from this map are not sent to Amplitude.
     */
    private val amplitudeEvents = hashMapOf(
        "VisitSignup" to "Visit Signup",
        "SignupStart" to "Sign Up Start",
        "SignupComplete" to "Sign Up Complete",
        "OnboardingComplete" to "Onboarding Complete",
        "ShippingMethod" to "ShippingMethod Added",
        "PaymentMethod" to "PaymentMethod Added",
        "ProductAdded" to "Product Added",
        "ManualOrder" to "ManualOrder",
        "OrderStatusChange" to "OrderStatusChange"
    )
    /**
     * Maps web event names to Adjust event tokens. Only these names produce an Adjust event in
     * logEvent, and that event carries the event's parameters.
     */
    private val adjustEvents = hashMapOf(
        "VisitSignup" to "kvrjj6",
        "SignupStart" to "ejqv3a",
        "SignupComplete" to "1c6s0a",
        "PremiumPurchased" to "vrhawb",
        "OnboardingComplete" to "d25to6",
        "ProductAdded3" to "ppdoiu"
        )
    private val mAnalytics = FirebaseAnalytics.getInstance(context)
    private val mLoggerFB = AppEventsLogger.newLogger(context)

    private fun LOGD(message: String) {
    }

    @JavascriptInterface
    fun logEventFB(name: String, jsonParams: String) {
        LOGD("logEventFB:$name, json:$jsonParams")
        val bundle = bundleFromJson(jsonParams)

        // A few names also get a Facebook standard event built from one known parameter. For
        // PageView, {"page":"home"} becomes a viewed-content event with content id "home".
        when (name) {
            "PageView" -> {
                val params = Bundle()
                bundle?.get("page")?.let {
                    if (it is String) {
                        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, it)
                    }
                }
                mLoggerFB.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, params)
            }
            "AchieveLevel" -> {
                val params = Bundle()
                bundle?.get("level")?.let {
                    if (it is String) {
                        params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, it)
                    }
                }
                mLoggerFB.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params)
            }
            "StartTrial" -> {
                mLoggerFB.logEvent(AppEventsConstants.EVENT_NAME_START_TRIAL, bundle)
            }
            "CompleteRegistration" -> {
                mLoggerFB.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, bundle)
            }
            "Purchase" -> {
                // The value is read as a string because bundleFromJson stores every value as a
                // string. BigDecimal throws NumberFormatException if the string is not a number,
                // and the purchase is always recorded in IDR.
                bundle?.get("value")?.let {
                    if (it is String) {
                        val currency = Currency.getInstance("IDR")
                        mLoggerFB.logPurchase(BigDecimal(it), currency)
                    }
                }
            }
        }
        // Runs for every name, including those handled above, so those names are logged both as
        // the standard event and under their raw name.
        mLoggerFB.logEvent(name, bundle)
    }

    @JavascriptInterface
    fun logEvent(name: String, jsonParams: String) {
        LOGD("logEvent:$name, json:$jsonParams")
        val bundle = bundleFromJson(jsonParams)
        // Every event goes to Firebase unchanged; the steps below add extra events only for some
        // names.
        mAnalytics.logEvent(name, bundle)
        // Top-up events also count as revenue: "tk_topup_x" with paymentAmount "50000" logs a
        // Firebase purchase of 50000 IDR and an Adjust revenue event of 50000.0 IDR. Amounts that
        // are not whole numbers, such as "500.5", fail toIntOrNull and log nothing extra.
        if (name.startsWith("tk_topup_")) {
            val amount = bundle?.getString("paymentAmount")
            if (!amount.isNullOrEmpty()) {
                amount.toIntOrNull()?.let { value ->
                    val p = Bundle()
                    p.putString(FirebaseAnalytics.Param.CURRENCY,"IDR")
                    p.putInt(FirebaseAnalytics.Param.VALUE, value)
                    mAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, p)
                    Adjust.trackEvent(AdjustEvent("y4sxgv").apply {
                        setRevenue(value.toDouble(), "IDR")
                    })
                }
            }
        }
        amplitudeEvents[name]?.let { eventName ->
            Amplitude.getInstance().logEvent(eventName)
        }
        // Each string parameter is attached to the Adjust event twice under the same key, once as
        // a callback parameter and once as a partner parameter.
        adjustEvents[name]?.let { eventToken ->
            val event = AdjustEvent(eventToken)
            val params = bundleToDictionary(bundle)
            params.keys.forEach {
                event.addCallbackParameter(it, params[it])
                event.addPartnerParameter(it, params[it])
            }
            Adjust.trackEvent(event)
        }
    }

    @JavascriptInterface
    fun setUserProperty(name: String, value: String) {
        LOGD("setUserProperty:$name")
        mAnalytics.setUserProperty(name, value)
    }

    @JavascriptInterface
    fun setUserId(userId: String) {
        LOGD("setUserId:$userId")
        // Firebase gets the id on every call. Amplitude is initialized for this user only when a
        // key is stored in prefs and App.onCreate has recorded the application, which foreground
        // tracking needs.
        mAnalytics.setUserId(userId)

        // initialze amplitude per user when we have user id
        val amplitudeKey = App.prefs?.amplitudeKey
        val app = App.getApplication()

        if (!amplitudeKey.isNullOrEmpty() && app != null) {
            Amplitude.getInstance()
                .initialize(context, amplitudeKey, userId)
                .enableForegroundTracking(app)
                .setUserId(userId)
                .identify(Identify().set("user_id", userId))
        }
    }

    /**
     * Parses a JSON object into a Bundle, storing each value through getString as a string.
     * Invalid JSON is swallowed and yields an empty Bundle, so the result is never null.
     */
    private fun bundleFromJson(json: String) : Bundle {
        val bundle = Bundle()
        try {
            val jsonObject = JSONObject(json)
            jsonObject.keys().forEach {
                bundle.putString(it,jsonObject.getString(it))
            }
        }catch (_: JSONException) {}
        return bundle
    }

    /**
     * Copies only the String entries of the Bundle into a map; a null Bundle gives an empty map.
     */
    private fun bundleToDictionary(bundle: Bundle?): HashMap<String, String> {
        val tempHashMap = hashMapOf<String, String>()
        bundle?.keySet()?.forEach{ key->
            bundle.getString(key, null)?.let{
                tempHashMap[key] = it
            }
        }
        return tempHashMap
    }
}
