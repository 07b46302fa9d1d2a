/*
 * Shows the app's web UI and decides which page opens first. A path from a deep link's "path"
 * query parameter, or from an intent extra of the same name, is held in startPath. The first
 * onStart loads webBase plus that path and, on a first run, seeds the endpoint preferences with
 * production values. Later paths that arrive through onNewIntent are loaded on a later onStart.
 * onResume may ask Play Core for a flexible update; once the user accepts the flow, the activity
 * listens for install state, offers a restart snackbar when the download finishes, and unregisters
 * in onDestroy.
 */
package co.obrivel.android.tokotalk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar

import co.obrivel.android.tokotalk.rest.EndPoint

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus.DOWNLOADED
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener

import java.util.Calendar

class MainActivity : WebViewActivity(), InstallStateUpdatedListener {
    private var startPath: String? = null
    /**
     * True until the first onStart has loaded the start page; after that, onStart only loads
     * pending paths.
     */
    private var requireLoad = true
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Time in milliseconds when an update flow was last started; null means none has started in
     * this instance.
     */
    private var appUpdateRequestedAt: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent?.data
        startPath = data?.getQueryParameter(EXTRA_PATH)
        // Runs after the query parameter is read, so an extra of the same name overrides the deep
        // link's path.
        handleIntent(this.intent)

        appUpdateManager = AppUpdateManagerFactory.create(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only records the path; loading it is left to onStart.
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // A missing extra leaves the current startPath untouched.
        intent?.extras?.getString(EXTRA_PATH)?.let {
            startPath = it
        }
    }

    override fun onStart() {
        super.onStart()

        // A path that arrives after the start load is loaded at once, a leading slash added when
        // missing; before it, the start load below takes the path.
        startPath?.takeIf { !requireLoad }?.let {
            if (it.startsWith("/")) {
                load(App.prefs?.webBase + it)
            } else {
                load("${App.prefs?.webBase}/$it")
            }
            startPath = null
            requireLoad = false
            return
        }

        if (!requireLoad)
            return

        requireLoad = false

        animateLogo()

        // The three base getters in Prefs fall back to defaults and never return null, so in
        // effect this checks that App.prefs exists and an endpoint name has been stored.
        if (App.prefs?.endpointName != null &&
                App.prefs?.webBase != null &&
                App.prefs?.apiBase != null &&
                App.prefs?.landingBase != null
        ) {
            load(App.prefs?.webBase + getStartPath())
            initAmplitude()
            return
        }

        // First run: store the production endpoint's bases. Setting apiBase also changes the HTTP
        // client's base path and calls App.setupDataManager.
        val endpoint = EndPoint.PROD
        val prefs = App.prefs
        prefs?.endpointName = endpoint.name
        prefs?.webBase = endpoint.webBase
        prefs?.obrivelBase = endpoint.obrivelBase
        prefs?.apiBase = endpoint.apiBase
        prefs?.landingBase = endpoint.landingBase
        // A pending "chat" loads webBase + "/chat"; with no pending path, webBase itself is
        // loaded.
        load(App.prefs?.webBase + getStartPath())
        initAmplitude()
    }

    override fun onResume() {
        super.onResume()

        // Check app update at most once an hour
        val appUpdateRequestedAt = appUpdateRequestedAt
        if (appUpdateRequestedAt == null) {
            checkForAppUpdate()
        } else {
            val now = Calendar.getInstance().timeInMillis
            // 3600000 ms is one hour: a flow started at 10:00:00 blocks checks until after
            // 11:00:00. The time is stored only when a flow starts, so resumes that never start
            // one keep checking.
            if (now - 3600000 > appUpdateRequestedAt) {
                checkForAppUpdate()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the registration made in onActivityResult.
        appUpdateManager?.unregisterListener(this)
    }

    // In-App Update
    override fun onStateUpdate(state: InstallState?) {
        // Fires only while registered, that is, after the user accepted the update flow.
        if (state != null &&  state.installStatus() == DOWNLOADED) {
            popupSnackbarForCompleteUpdate()
        }
    }

    private fun checkForAppUpdate() {
        // Returns a task that resolves to the current update info.
        val appUpdateInfo = appUpdateManager?.appUpdateInfo
        appUpdateInfo?.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
            override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
                // A download that finished earlier is offered for install right away.
                if (appUpdateInfo.installStatus() == DOWNLOADED) {
                    popupSnackbarForCompleteUpdate()
                }
                // Checks that the platform will allow the specified type of update.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    startAppUpdate(appUpdateInfo)
                }
                // Reopens a flow already in progress; updateAvailability has a single value, so at
                // most one of the two checks calls startAppUpdate.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    startAppUpdate(appUpdateInfo)
                }
            }
        })
    }

    private fun startAppUpdate(appUpdateInfo: AppUpdateInfo) {
        // Stamped before the flow starts; onResume throttles on this value.
        appUpdateRequestedAt = Calendar.getInstance().timeInMillis
        appUpdateManager?.startUpdateFlowForResult(
                appUpdateInfo,
                AppUpdateType.FLEXIBLE,
                this,
                REQUEST_CODE_UPDATE
        )
    }

    private fun popupSnackbarForCompleteUpdate() {
        // Needs a view with id root in the current layout; LENGTH_INDEFINITE keeps the bar shown
        // until the user acts on it.
        val snackbar = Snackbar.make(
                findViewById(R.id.root),
                resources.getString(R.string.update_app_restart_title),
                Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(resources.getString(R.string.update_app_restart_btn)) {
            // Installs the downloaded update.
            appUpdateManager?.completeUpdate()
        }
        snackbar.show()
    }

    private fun getStartPath(): String {
        // Takes the pending path (a deep link's, or the intent extra that overrides it) and always
        // prefixes "/", e.g. "chat" becomes "/chat".
        val path = startPath?.removePrefix("/")
        // Cleared so that a later onStart does not load the same path again.
        startPath = null
        return if (path?.isNotEmpty() == true) {
            "/$path"
        } else {
            ""
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_UPDATE) {
            if (resultCode == Activity.RESULT_OK) {
                // A cancelled or failed flow registers nothing, so this listener will show no
                // restart prompt for it.
                appUpdateManager?.registerListener(this)
            }
        }
    }

    companion object {
        const val REQUEST_CODE_UPDATE = 4919
        /**
         * Serves both as the deep link query parameter name and as the intent extra key.
         */
        const val EXTRA_PATH = "path"
        fun newIntent(context: Context, path: String): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(EXTRA_PATH, path)
            return intent
        }
    }

}
