/*
 * Wraps Android speech recognition and text-to-speech behind two callback interfaces, keeping the
 * current recognizer and speech engine in fields that later calls replace and destroy() releases.
 * startRecognizing checks a busy flag and microphone permission, then builds a recognizer whose
 * listener forwards events to a Callback and packs the top hypotheses into a Result. The
 * recognition language is the tag at selectedLanguageIndex, which changeLanguage sets. speakOut
 * builds a fresh TextToSpeech engine per call and, once it has initialised, speaks the text and
 * reports progress through a SpeakCallback.
 */
package org.zalrarex.eraliveapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

class SpeechUtils(private val context: Context) {

    /**
     * Null until the first start that passes the permission check; stopRecognizing dereferences it
     * with !!, so it must follow such a start.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    private var textToSpeech: TextToSpeech? = null
    private lateinit var recognizerIntent: Intent

    /**
     * Index shared by the three parallel arrays below, ten entries each, so valid values are 0..9;
     * a value outside that range makes startRecognizing throw when it reads languages.
     */
    private var selectedLanguageIndex = 0
    /**
     * Request code for the microphone permission prompt; the host Activity receives it in its
     * permission-result callback.
     */
    val REQUEST_RECORD_AUDIO = 1234

    /**
     * Set in onReadyForSpeech and cleared in onResults or onError; while it is true, a new
     * startRecognizing call returns at once.
     */
    private var isRecognizing = false

    /**
     * Language tags sent as EXTRA_LANGUAGE, in the same order as languageDisplayNames, so choosing
     * position 3 ("Gujarati (GU)") yields "gu-IN".
     */
    private val languages = arrayOf(
        "en-IN",
        "hi-IN",
        "mr-IN",
        "gu-IN",
        "kn-IN",
        "ml-IN",
        "ta-IN",
        "te-IN",
        "ur-IN",
        "bn-IN",
    )

    private val languageNames = arrayOf(
        "EN",
        "HI",
        "MR",
        "GU",
        "KN",
        "ML",
        "TA",
        "TE",
        "UR",
        "BN",
    )

    private val languageDisplayNames = arrayOf(
        "English (EN)",
        "Hindi (HI)",
        "Marathi (MR)",
        "Gujarati (GU)",
        "Kannada (KN)",
        "Malayalam (ML)",
        "Tamil (TA)",
        "Telugu (TE)",
        "Urdu (UR)",
        "Bengali(BN)"
    )

    /**
     * A position in this array is the index to pass to changeLanguage.
     */
    fun getLanguageDisplayNames(): Array<String> {
        return languageDisplayNames
    }

    /**
     * Takes effect only on the next startRecognizing, because the tag is read when the intent is
     * built.
     */
    fun changeLanguage(languageIndex: Int) {
        selectedLanguageIndex = languageIndex
    }

    fun startRecognizing(callback: Callback) {

        if (isRecognizing) {
            return
        }

        val permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        // Without the grant it asks for permission and stops; the caller must call
        // startRecognizing again after the grant. The cast requires the context to be an Activity.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_RECORD_AUDIO
            )
            return
        }

        // A new recognizer is created on each start and replaces the previous one, which is
        // destroyed first; destroy() acts on the latest one.
        speechRecognizer?.destroy()
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)

        println("speechRecognizer : ${speechRecognizer!!}")

        speechRecognizer!!.setRecognitionListener(object : RecognitionListener {

            override fun onReadyForSpeech(bundle: Bundle) {
                isRecognizing = true
                println("onReadyForSpeech")
                callback.onReadyForSpeech()
            }

            override fun onBeginningOfSpeech() {
                println("onBeginningOfSpeech")
            }

            override fun onRmsChanged(rmsdB: Float) {
                println("onRmsChanged")
            }

            override fun onBufferReceived(bytes: ByteArray) {
                println("onBufferReceived")
            }

            // Speech has ended, but the final text still arrives later through onResults.
            override fun onEndOfSpeech() {
                println("onEndOfSpeech")
                callback.onEndOfSpeech()
            }

            override fun onError(error: Int) {
                // Clearing the flag here lets the next startRecognizing proceed after a failure.
                isRecognizing = false
                println("onError : ${getErrorText(error)}")
                callback.onError(getErrorText(error))
            }

            override fun onResults(results: Bundle) {
                // If no matches arrive, the Result keeps its defaults: empty text and confidence
                // -1.
                val result = Result()

                val matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                val scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)

                if (matches != null) {
                    result.matches = matches
                    // The first entry is the top hypothesis; EXTRA_MAX_RESULTS caps the list at
                    // three.
                    result.text = matches[0]
                    // Only the first score is kept, e.g. scores [0.92, 0.40] give confidence 0.92.
                    if (scores != null && scores.isNotEmpty()) {
                        result.confidence = scores[0]
                    }
                }

                isRecognizing = false
                println("onResults : $result")
                callback.onResults(result)
            }

            override fun onPartialResults(partialResults: Bundle) {
                val result = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                if (result != null) {
                    println("onPartialResults : ${result[0]}")
                    // Only the top partial hypothesis is forwarded; this may fire many times
                    // before onResults.
                    callback.onPartialResults(result[0])
                }
            }

            override fun onEvent(eventType: Int, bundle: Bundle) {

            }

        })

        // Rebuilt on every start, so it always carries the language selected at that moment.
        recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES, true)//confidence score
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languages[selectedLanguageIndex])
        speechRecognizer!!.startListening(recognizerIntent)
    }

    fun stopRecognizing() {
        speechRecognizer!!.stopListening()
    }

    fun destroy() {
        speechRecognizer?.destroy()
        textToSpeech?.shutdown()
    }

    /**
     * Maps a recognizer error code to the text passed to Callback.onError; ERROR_NO_MATCH yields
     * an empty string, and any unlisted code gets the generic retry message.
     */
    private fun getErrorText(errorCode: Int): String {
        return when (errorCode) {
            SpeechRecognizer.ERROR_AUDIO -> "Audio recording error"
            SpeechRecognizer.ERROR_CLIENT -> "Client side error"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions"
            SpeechRecognizer.ERROR_NETWORK -> "Network error"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout"
            SpeechRecognizer.ERROR_NO_MATCH -> ""
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy"
            SpeechRecognizer.ERROR_SERVER -> {
               "This language package is not available offline. Please download package by going to the settings or try with internet."
            }
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input"
            else -> "Didn't understand, please try again."
        }
    }

    fun speakOut(
        text: String,
        pitchRate: Float,
        speechRate: Float,
        onSpeakCallback: SpeakCallback
    ) {
        // Declared first so the init lambda can reach the instance; the lambda runs after the
        // constructor returns and tts is assigned. Each call builds a separate engine and shuts
        // down the previous one; destroy() shuts down the latest.
        textToSpeech?.shutdown()
        var tts: TextToSpeech? = null
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        onSpeakCallback.onStart()
                    }

                    override fun onDone(utteranceId: String?) {
                        onSpeakCallback.onDone()
                    }

                    override fun onError(utteranceId: String?) {
                        onSpeakCallback.onError("Failed to speak.")
                    }
                })
                tts?.setPitch(pitchRate)
                tts?.setSpeechRate(speechRate)
                // QUEUE_FLUSH drops anything still queued; the utterance id is always "id", so the
                // listener cannot tell utterances apart.
                tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "id")
            } else {
                onSpeakCallback.onError("Failed to init tts.")
            }
        }
        // Assigned synchronously, so destroy() can shut the engine down even before its init
        // callback has run.
        textToSpeech = tts
    }

    /**
     * Receives recognizer events from the listener set in startRecognizing; onError gets the text
     * from getErrorText.
     */
    interface Callback {
        fun onPartialResults(result: String?)
        fun onResults(result: Result)
        fun onReadyForSpeech()
        fun onEndOfSpeech()
        fun onError(error: String)
    }

    interface SpeakCallback {
        fun onStart()
        fun onDone()
        fun onError(error: String)
    }

    /**
     * Outcome of one recognition, filled in onResults.
     */
    class Result {

        var text: String = ""
        var confidence = -1f

        var matches: ArrayList<String>? = null

        override fun toString(): String {
            // Omits matches; onResults uses it for its log line.
            return "{\"text\" : \"$text\", \"confidence\" : $confidence}"
        }

        /**
         * Adds matches only when set, e.g.
         * {"text":"hello","confidence":0.9,"matches":["hello","hallo"]}.
         */
        fun getJsonObject(): JSONObject {
            val jsonObject = JSONObject()
             jsonObject.put("text", text)
             jsonObject.put("confidence", confidence)
            if (matches != null) {
                val jsonArray = JSONArray()
                matches!!.forEach {
                    jsonArray.put(it)
                }
                jsonObject.put("matches", jsonArray)
            }
            return jsonObject
        }

    }

}
