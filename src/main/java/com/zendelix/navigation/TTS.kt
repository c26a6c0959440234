/*
 * Speaks text through the Android TextToSpeech engine and holds transient audio focus only while
 * its own utterances are pending. initialize() must come first: the engine later reports readiness
 * in onInit, which sets the initialized flag and picks a language, and speak returns false until
 * then. Each speak call records a random id in openUtterances, requests focus, and queues a short
 * silence followed by the text. The progress listener removes finished, stopped or failed ids and
 * releases focus once the list is empty. shutdown clears the tracking, releases focus and stops
 * the engine.
 */
package com.zendelix.navigation

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.annotation.StringRes
import de.geomobile.tourinfo.R
import java.util.Locale
import java.util.UUID

/**
 * A short wrapper class for [TextToSpeech].
 */
class TTS(private val context: Context) : TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {

    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var textToSpeech: TextToSpeech? = null
    private var initialized = false

    /**
     * Ids of queued texts that are not yet done, stopped or failed. Every access synchronizes on
     * the list, because engine progress callbacks and the callers of speak and shutdown can run on
     * different threads.
     */
    private val openUtterances = mutableListOf<String>()

    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setOnAudioFocusChangeListener(this)
                .build()

            audioManager.abandonAudioFocusRequest(request)
        } else {
            @Suppress("deprecation")
            audioManager.abandonAudioFocus(this)
        }
    }

    private fun abandonAudioFocusIfAllUtterancesFinished() {
        if (openUtterances.isEmpty()) {
            abandonAudioFocus()
        }
    }

    /**
     * Called from every end callback. The id of the leading silence is never added to the list, so
     * removing it does nothing and focus stays held until the text itself ends.
     */
    private fun onUtteranceFinished(utteranceId: String) = synchronized(openUtterances) {
        openUtterances.remove(utteranceId)
        abandonAudioFocusIfAllUtterancesFinished()
    }

    fun initialize() {
        // Must run before speak. The engine reports readiness later through onInit, and until then
        // speak returns false.
        textToSpeech = TextToSpeech(context, this).apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {
                }

                override fun onDone(utteranceId: String) {
                    onUtteranceFinished(utteranceId)
                }

                override fun onStop(utteranceId: String, interrupted: Boolean) {
                    onUtteranceFinished(utteranceId)
                }

                override fun onError(utteranceId: String) {
                    onUtteranceFinished(utteranceId)
                }

                override fun onError(utteranceId: String, errorCode: Int) {
                    onUtteranceFinished(utteranceId)
                }
            })
        }
    }

    override fun onInit(status: Int) {
        initialized = status == TextToSpeech.SUCCESS

        val namedLocale = Locale.forLanguageTag(context.resources.getString(R.string.app__system_language_code))
        val isNamedLocaleAvailable = textToSpeech?.isLanguageAvailable(namedLocale)
        // Fall back to the device's default locale
        val contextLocale = Locale.getDefault()
        val isContextLocaleAvailable =
            textToSpeech?.isLanguageAvailable(contextLocale)

        if (initialized) {
            // Codes from LANG_AVAILABLE up to LANG_COUNTRY_VAR_AVAILABLE mean the language is
            // usable. Negative codes such as missing data, or null when there is no engine, fail
            // the range check. For example, if the resource locale reports missing data, the
            // default locale is tried next; if both fail, the engine keeps its own language.
            if (isNamedLocaleAvailable in TextToSpeech.LANG_AVAILABLE..TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                textToSpeech?.setLanguage(namedLocale)
            } else if (isContextLocaleAvailable in TextToSpeech.LANG_AVAILABLE..TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                textToSpeech?.setLanguage(contextLocale)
            }
        }
    }

    fun shutdown() {
        initialized = false
        // Clearing under the lock means end callbacks that arrive later find nothing to remove.
        synchronized(openUtterances) { openUtterances.clear() }
        abandonAudioFocus()
        textToSpeech?.shutdown()
    }

    fun speak(@StringRes textResId: Int, queueMode: Int = TextToSpeech.QUEUE_ADD): Boolean =
        speak(context.getString(textResId), queueMode)

    fun speak(text: String, queueMode: Int = TextToSpeech.QUEUE_ADD): Boolean {
        if (initialized) {
            val utteranceId = UUID.randomUUID().toString()
            // Recording the id before queuing the text means its end callback finds the id to
            // remove.
            synchronized(openUtterances) { openUtterances.add(utteranceId) }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setOnAudioFocusChangeListener(this)
                    .build()

                audioManager.requestAudioFocus(request)
            } else {
                @Suppress("deprecation")
                audioManager.requestAudioFocus(
                    this, AudioManager.STREAM_NOTIFICATION,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
            }

            // Play a short silence before the utterance
            textToSpeech?.playSilentUtterance(
                100,
                TextToSpeech.QUEUE_ADD,
                "${utteranceId}_silence"
            )
            // queueMode applies only to the text, while the silence is always added with
            // QUEUE_ADD. A true result means the text was handed to the engine, not that it has
            // been spoken.
            textToSpeech?.speak(
                text,
                queueMode,
                null,
                utteranceId
            )

            return true
        } else {
            return false
        }
    }

    /**
     * Returns false if initialize has not yet created an engine.
     */
    fun isSpeaking(): Boolean = textToSpeech?.isSpeaking ?: false

    override fun onAudioFocusChange(focusChange: Int) {

    }

    companion object {
        const val CHECK_TTS_REQUEST_CODE = 2405
    }
}
