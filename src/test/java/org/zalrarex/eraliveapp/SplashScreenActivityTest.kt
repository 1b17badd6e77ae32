/*
 * Checks the start-up path of SplashScreenActivity under Robolectric. The splash shows a version
 * label and hides the action bar. It then either opens MainActivity after two seconds or, when an
 * immediate update is available, starts the in-app update flow instead. A static mock of
 * AppUpdateManagerFactory.create supplies a FakeAppUpdateManager, but only while the Activity is
 * built inside withUpdateManager. Without the mock the test expects the failure toast. Update
 * results reach the protected onActivityResult through reflection, and one test counts how many
 * flows start to check when resume restarts the flow.
 */
package org.zalrarex.eraliveapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {

    /**
     * The same text is expected when no mock is installed and when an update result reports
     * failure.
     */
    private val failedText = "Update has been failed, please manually update app from play store."

    /**
     * The static mock closes when use ends. The Activity must therefore call create inside block,
     * during setup. Block returns what it builds, usually the Activity.
     */
    private fun <T> withUpdateManager(manager: AppUpdateManager, block: () -> T): T =
        Mockito.mockStatic(AppUpdateManagerFactory::class.java).use { factory ->
            factory.`when`<AppUpdateManager> { AppUpdateManagerFactory.create(any()) }.thenReturn(manager)
            block()
        }

    /**
     * The fake reports version code 2 as available with the immediate update type allowed.
     */
    private fun immediateUpdate() = FakeAppUpdateManager(RuntimeEnvironment.getApplication())
        .apply { setUpdateAvailable(2, AppUpdateType.IMMEDIATE) }

    @Test
    fun startWithoutPlayStoreShowsVersionToastsAndOpensMainActivityAfterTwoSeconds() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()

        assertEquals("ACME v1.7", splash.findViewById<TextView>(R.id.tvVersion).text.toString())
        assertFalse(splash.supportActionBar!!.isShowing)
        assertEquals(failedText, ShadowToast.getTextOfLatestToast())

        val shadow = shadowOf(splash)
        // At 1999 ms nothing has started. One more millisecond reaches 2000, MainActivity starts,
        // and the splash finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertNull(shadow.peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        val next = shadow.nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        // Shows that the splash's intent is enough to set up MainActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("Opened ${main.javaClass.simpleName} after the splash")
    }

    @Test
    fun availableUpdateStartsImmediateFlowInsteadOfMainActivity() {
        val fake = immediateUpdate()
        val splash = withUpdateManager(fake) {
            Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        }
        // Three seconds is past the two-second delay, yet no activity starts, because the update
        // flow takes its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        assertTrue(fake.isImmediateFlowVisible)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun updateResultToastsCancelAndFailureThenOpensMainActivity() {
        val splash = withUpdateManager(immediateUpdate()) {
            Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        }
        // onActivityResult is protected in Activity, so it is made accessible here. Invoking it
        // still runs the splash's override.
        val onActivityResult = Activity::class.java.getDeclaredMethod(
            "onActivityResult", Int::class.java, Int::class.java, Intent::class.java
        ).apply { isAccessible = true }

        // 1111 is the request code the update result is checked against. A cancellation shows its
        // own toast and still opens MainActivity two seconds later.
        onActivityResult.invoke(splash, 1111, Activity.RESULT_CANCELED, null)
        assertEquals("Update has been cancelled", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        onActivityResult.invoke(splash, 1111, ActivityResult.RESULT_IN_APP_UPDATE_FAILED, null)
        assertEquals(failedText, ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun resumeRestartsImmediateFlowOnlyWhileUpdateInProgress() {
        val fake = immediateUpdate()
        var flows = 0
        // Delegation passes every other call to fake; only flow starts are counted before being
        // forwarded.
        val counting = object : AppUpdateManager by fake {
            override fun startUpdateFlowForResult(i: AppUpdateInfo, t: Int, a: Activity, r: Int): Boolean {
                flows++
                return fake.startUpdateFlowForResult(i, t, a, r)
            }
        }
        withUpdateManager(counting) {
            val controller = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, flows)
            controller.pause().resume()
            shadowOf(Looper.getMainLooper()).idle()
            // Before the user accepts, a resume does not start a second flow.
            assertEquals(1, flows)

            // Once the user accepts and the download starts, the fake reports the update as in
            // progress, and the next resume starts the flow again.
            fake.userAcceptsUpdate()
            fake.downloadStarts()
            controller.pause().resume()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(2, flows)
        }
    }
}
