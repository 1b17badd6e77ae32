/*
 * Shows a full-screen splash with a version label, then asks the Play Core update service whether
 * an immediate update is available. If one is, it launches the immediate update flow; otherwise it
 * opens MainActivity after a two-second delay and finishes. A failed query, an exception when
 * launching the flow, or a cancelled or failed update result shows a toast and still moves on to
 * MainActivity. On each resume it queries again and relaunches an update that is already in
 * progress.
 */
package org.zalrarex.eraliveapp

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import org.zalrarex.eraliveapp.utils.longToast
import org.zalrarex.eraliveapp.utils.shortToast

class SplashScreenActivity : AppCompatActivity() {

    private var appUpdateManager: AppUpdateManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout extend under the status bar, which is then made transparent.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_splash_screen)
        // The !! requires a theme that provides an action bar.
        supportActionBar!!.hide()

        setClientDetails()
        checkForUpdate()
    }

    private fun checkForUpdate() {
        // Stored in the field because requestForUpdate launches the flow through the same manager.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo
        // Both conditions must hold; an update that only allows the flexible type goes straight to
        // MainActivity.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                requestForUpdate(appUpdateInfo)
            } else {
                goToMainActivity()
            }
        }
        appUpdateInfoTask.addOnFailureListener { e: Exception ->
            e.printStackTrace()
            longToast(this, "Update has been failed, please manually update app from play store.")
            goToMainActivity()
        }
    }

    private fun requestForUpdate(appUpdateInfo: AppUpdateInfo) {
        try {
            // The result of the update screen comes back through onActivityResult under
            // APP_UPDATE_REQ_CODE.
            appUpdateManager!!.startUpdateFlowForResult(
                appUpdateInfo, AppUpdateType.IMMEDIATE, this, APP_UPDATE_REQ_CODE
            )
        } catch (e: Exception) {
            e.printStackTrace()
            longToast(this, "Update has been failed, please manually update app from play store.")
            goToMainActivity()
        }
    }

    /**
     * A cancelled or failed update still lets the user into the app.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == APP_UPDATE_REQ_CODE) {
            when (resultCode) {
                // No navigation on success, so the splash stays open.
                Activity.RESULT_OK -> {
                    println("Updated successfully")
                }
                Activity.RESULT_CANCELED -> {
                    shortToast(this, "Update has been cancelled")
                    goToMainActivity()
                }
                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                    shortToast(this, "Update has been failed, please manually update app from play store.")
                    goToMainActivity()
                }
            }
        }
    }

    // Resumes an immediate update that was already started
    private fun checkUpdateProgress() {
        // Uses a separate manager from the field; this also runs on the first resume after
        // onCreate, alongside checkForUpdate.
        val updateManager = AppUpdateManagerFactory.create(this)
        updateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    updateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        APP_UPDATE_REQ_CODE
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        checkUpdateProgress()
    }

    private fun goToMainActivity() {
        // The 2000 ms delay keeps the splash visible, and finish() removes it from the back stack.
        Handler().postDelayed({
            startActivity(Intent(this@SplashScreenActivity, MainActivity::class.java))
            finish()
        }, 2000)
    }

    private fun setClientDetails(){
        // Build flavour compared against the staging flavour
        val isStagingVariant = "EraLiveProduction" == "EraLiveStaging"
        var serverMode = ""
        // The suffix is added only when the two flavour strings are equal; with these literals the
        // label reads "<name> v1.7" rather than "<name> (s) v1.7".
        if (isStagingVariant){
            serverMode = " (s)"
        }
        val versionNameTxt = findViewById<TextView>(R.id.tvVersion)
        versionNameTxt.text = String.format("%s%s v%s", "ACME", serverMode, "1.7")
    }

    companion object {
        /**
         * Shared by both update-flow launches and matched in onActivityResult.
         */
        private const val APP_UPDATE_REQ_CODE = 1111
    }
}
