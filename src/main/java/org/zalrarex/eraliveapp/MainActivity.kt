/*
 * Connects a language spinner, a listen/stop button, a speak button, a text field and a result
 * view to SpeechUtils. Recognition events come back through the SpeechUtils.Callback methods that
 * the Activity implements. These set isListening and the listen label, and they write partial or
 * final text into tvResult. Playback events come back through speakCallback, which disables the
 * speak button while an utterance plays. A microphone grant retries recognition, and onDestroy
 * releases SpeechUtils.
 */
package org.zalrarex.eraliveapp

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.zalrarex.eraliveapp.utils.shortToast

/**
 * Speech recognition in the language chosen in spLanguage, and text-to-speech of etText, both
 * through SpeechUtils.
 */
class MainActivity : AppCompatActivity(), SpeechUtils.Callback {

    /**
     * Created first in onCreate, because the spinner adapter, both click listeners and the
     * permission result all call into it.
     */
    private lateinit var speechUtils: SpeechUtils
    private lateinit var btnListen: Button
    private lateinit var btnSpeak: Button
    private lateinit var tvResult: TextView

    /**
     * Only onReadyForSpeech sets this to true, not the tap itself. A second tap before the
     * recognizer is ready therefore starts recognition again instead of stopping it. End of
     * speech, results and errors clear it.
     */
    private var isListening = false

    // Not implemented by the Activity itself: SpeakCallback.onStart() would override Activity.onStart().
    // Its calls arrive on the speech engine's thread.
    private val speakCallback = object : SpeechUtils.SpeakCallback {
        override fun onStart() {
            // Disabling the button stops a second tap while speech plays; onDone and onError turn
            // it back on.
            runOnUiThread { btnSpeak.isEnabled = false }
        }

        override fun onDone() {
            runOnUiThread { btnSpeak.isEnabled = true }
        }

        override fun onError(error: String) {
            runOnUiThread {
                btnSpeak.isEnabled = true
                shortToast(this@MainActivity, error)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must exist before getLanguageDisplayNames is called a few lines below.
        speechUtils = SpeechUtils(this)
        btnListen = findViewById(R.id.btnListen)
        btnSpeak = findViewById(R.id.btnSpeak)
        tvResult = findViewById(R.id.tvResult)
        val etText = findViewById<EditText>(R.id.etText)

        val spLanguage = findViewById<Spinner>(R.id.spLanguage)
        // Spinner positions follow the order of getLanguageDisplayNames, and changeLanguage takes
        // the same position; the test expects position 1 to give hi-IN.
        spLanguage.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, speechUtils.getLanguageDisplayNames()
        )
        // The spinner also reports its initial selection at position 0, so a language is set at
        // start-up without a user choice.
        spLanguage.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                speechUtils.changeLanguage(position)
            }

            // The last chosen language stays in effect.
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        btnListen.setOnClickListener {
            if (isListening) {
                speechUtils.stopRecognizing()
            } else {
                // Passes the Activity as the callback for every recognition event; without the
                // microphone permission SpeechUtils asks for it instead of listening.
                speechUtils.startRecognizing(this)
            }
        }
        btnSpeak.setOnClickListener {
            // The field is read at tap time; the test shows the text is queued with QUEUE_FLUSH,
            // so it replaces anything still being spoken.
            speechUtils.speakOut(etText.text.toString(), 1f, 1f, speakCallback)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // SpeechUtils asked for the microphone and returned without listening.
        if (requestCode == speechUtils.REQUEST_RECORD_AUDIO
            && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            // A different request code, a denial or an empty grantResults leaves recognition
            // stopped and the label on Listen.
            speechUtils.startRecognizing(this)
        }
    }

    /**
     * Keeps the flag and the button label in step; every recognition callback except partial
     * results goes through here.
     */
    private fun setListening(listening: Boolean) {
        isListening = listening
        btnListen.setText(if (listening) R.string.stop else R.string.listen)
    }

    override fun onReadyForSpeech() {
        setListening(true)
    }

    override fun onEndOfSpeech() {
        setListening(false)
    }

    override fun onPartialResults(result: String?) {
        // Each partial result replaces the one before it, and a null result empties the view.
        tvResult.text = result
    }

    override fun onResults(result: SpeechUtils.Result) {
        setListening(false)
        // The tests show this JSON has the keys text, confidence and matches.
        tvResult.text = result.getJsonObject().toString()
    }

    override fun onError(error: String) {
        setListening(false)
        shortToast(this, error)
    }

    override fun onDestroy() {
        // Called before super, so the recognizer and the speech engine are released while the
        // Activity is still alive.
        speechUtils.destroy()
        super.onDestroy()
    }
}
