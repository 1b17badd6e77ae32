/*
 * Runs MainActivity under Robolectric with shadow speech recognizers and text-to-speech engines.
 * The tests call the shadows' listener hooks by hand to stand for engine events. Each test grants
 * or withholds the microphone before setup, then taps buttons and triggers callbacks. It then
 * checks intent extras, button text and state, the result view and toasts. Together the tests fix
 * what SpeechUtils sends and reports: language tag, result count, JSON layout, error text, the
 * permission request code, and the release of old recognizers and engines.
 */
package org.zalrarex.eraliveapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Not created until a test calls setup, so permissions granted before that are already in
     * place on the first tap.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity: MainActivity get() = controller.get()

    /**
     * Grants the permission on the shadow application, where the Activity's permission check reads
     * it.
     */
    private fun grantMicrophone() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

    private fun tapListen() = activity.findViewById<Button>(R.id.btnListen).performClick()

    /**
     * Each start of recognition makes a new recognizer, so this returns the newest one. It returns
     * null before any has been made.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Packs the texts in the list form a recognizer delivers under RESULTS_RECOGNITION.
     */
    private fun results(vararg texts: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*texts))
    }

    @Test
    fun recognizesInChosenLanguageAndShowsResultsAsJson() {
        grantMicrophone()
        controller.setup()
        activity.findViewById<Spinner>(R.id.spLanguage).setSelection(1)
        // The spinner posts its selection callback, so the looper must run before the tap or
        // changeLanguage would come too late.
        shadowOf(Looper.getMainLooper()).idle()
        tapListen()

        val intent = recognizer().lastRecognizerIntent
        assertEquals("hi-IN", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // SpeechUtils asks for at most three results.
        assertEquals(3, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0))

        val btnListen = activity.findViewById<Button>(R.id.btnListen)
        val tvResult = activity.findViewById<TextView>(R.id.tvResult)
        recognizer().triggerOnReadyForSpeech(Bundle())
        assertEquals("Stop", btnListen.text.toString())
        recognizer().triggerOnPartialResults(results("hel"))
        assertEquals("hel", tvResult.text.toString())

        // Gives two matches with scores 0.9 and 0.1. The JSON takes the first match as text and
        // its score as confidence, and it lists all matches in order.
        recognizer().triggerOnResults(results("hello", "yellow").apply {
            putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.9f, 0.1f))
        })
        val json = JSONObject(tvResult.text.toString())
        assertEquals("hello", json.getString("text"))
        assertEquals(0.9, json.getDouble("confidence"), 1e-6)
        assertEquals("[\"hello\",\"yellow\"]", json.getJSONArray("matches").toString())
        assertEquals("Listen", btnListen.text.toString())

        // After the results isListening is false, so this tap starts a new recognizer and the
        // earlier one is destroyed.
        val first = recognizer()
        tapListen()
        assertTrue(first.isDestroyed)
    }

    @Test
    fun asksForMicrophoneThenListensAfterGrant() {
        controller.setup()
        // Without a grant the tap only requests the permission and creates no recognizer.
        tapListen()

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1234, request.requestCode)
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

        grantMicrophone()
        // Called directly, as the system would after the dialog; the grant comes first so the
        // second start passes the permission check.
        activity.onRequestPermissionsResult(
            1234, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun errorToastsItsMessageAndMissingScoresGiveConfidenceMinusOne() {
        grantMicrophone()
        controller.setup()
        tapListen()

        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals("Network error", ShadowToast.getTextOfLatestToast())

        // The same recognizer still delivers results after an error; with no CONFIDENCE_SCORES the
        // confidence becomes -1.
        recognizer().triggerOnResults(results("hello"))
        val json = JSONObject(activity.findViewById<TextView>(R.id.tvResult).text.toString())
        assertEquals(-1.0, json.getDouble("confidence"), 0.0)
    }

    @Test
    fun speaksTypedTextAndDisablesButtonWhileSpeaking() {
        controller.setup()
        val btnSpeak = activity.findViewById<Button>(R.id.btnSpeak)
        activity.findViewById<EditText>(R.id.etText).setText("good morning")
        btnSpeak.performClick()

        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Engine setup finishes asynchronously, so the test reports a successful init itself
        // before checking the spoken text.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("good morning", tts.lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        // The test runs on the main thread, where runOnUiThread runs at once, so the button state
        // can be checked without idling.
        tts.utteranceProgressListener.onStart("id")
        assertFalse(btnSpeak.isEnabled)
        tts.utteranceProgressListener.onDone("id")
        assertTrue(btnSpeak.isEnabled)

        // A second tap shuts down the first engine and builds another; its failed init produces
        // the toast, and destroy shuts it down too.
        btnSpeak.performClick()
        assertTrue(tts.isShutdown)
        val second = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        second.onInitListener.onInit(TextToSpeech.ERROR)
        assertEquals("Failed to init tts.", ShadowToast.getTextOfLatestToast())
        controller.destroy()
        assertTrue(second.isShutdown)
    }

    @Test
    fun leavingDestroysRecognizer() {
        grantMicrophone()
        controller.setup()
        tapListen()

        controller.destroy()
        assertTrue(recognizer().isDestroyed)
    }
}
