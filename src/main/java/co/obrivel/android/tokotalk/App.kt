/*
 * Sets up process-wide state when the application starts: it loads Prefs, builds the shared
 * DataManager from the stored API base, configures the Fuel HTTP client's base path and API key
 * header, and starts Adjust. The companion object holds these values, so other classes, such as
 * the analytics bridge, can read prefs and the application without a reference to it. Adjust's
 * session tracking is driven by an activity lifecycle callback registered at the end of onCreate.
 */
package co.obrivel.android.tokotalk

import android.app.Activity
import android.app.Application
import android.os.Bundle

import co.obrivel.android.tokotalk.rest.DataManager
import co.obrivel.android.tokotalk.rest.RestClient

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.github.kittinunf.fuel.core.FuelManager

import io.reactivex.schedulers.Schedulers

class App : Application() {
    companion object {
        private var app: Application? = null
        var prefs: Prefs? = null
        lateinit var dataManager: DataManager

        /**
         * Does nothing when prefs or apiBase is null, which leaves dataManager unassigned, so
         * reading it then throws UninitializedPropertyAccessException. Calling it again rebuilds
         * the DataManager against the current apiBase.
         */
        fun setupDataManager(): Unit {
            prefs?.apiBase?.let { apiBase ->
                val apiService = RestClient(apiBase).getApiService()
                dataManager = DataManager(apiService, Schedulers.io())
            }
        }

        fun getApplication(): Application? {
            return app
        }
    }

    override fun onCreate() {
        // prefs must be set before setupDataManager runs, because setupDataManager reads apiBase
        // from it.
        prefs = Prefs(applicationContext)
        app = this
        setupDataManager()
        super.onCreate()

        // Drops the last path segment of apiBase, so "a/b/c" becomes "a/b". A value with no slash
        // is kept whole, and a null apiBase leaves basePath null.
        FuelManager.instance.basePath = prefs?.apiBase?.substringBeforeLast("/")

        // Every Fuel request then carries the stored API key in the x-apikey header. Without a
        // key, no default headers are set.
        prefs?.apiKey?.let { apikey ->
            FuelManager.instance.baseHeaders = mapOf("x-apikey" to apikey)
        }

        val adjustAppToken = "YOUR_ADJUST_APP_TOKEN"
        val environment = AdjustConfig.ENVIRONMENT_PRODUCTION

        val config = AdjustConfig(this, adjustAppToken, environment)
        config.setAppSecret(0, 0, 0, 0, 0)

        Adjust.onCreate(config);

        // Resuming and pausing any activity tells Adjust when the app is in the foreground, which
        // it uses to track sessions.
        registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    private class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

}
