/*
 * The wake-word listener: a foreground service holding the microphone. While nothing else uses the
 * microphone it runs recognition passes in the device language, one after another (a pass that
 * ends in silence starts the next after 200 ms), and when a pass hears the wake phrase (setting
 * wake_word_phrase) it shows the assistant through AssistantVoiceService with a fresh request id.
 * While that assistant speaks, with barge-in on, the listener runs again and the wake phrase
 * interrupts the answer (interruptHandler). A showing session hands its request back with
 * releaseRequest; listening resumes a moment later. A voice session in the chat (activeSessionId)
 * also pauses it.
 */
package com.dalvaro.andcode.feature.wakeword

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.ServiceCompat
import app.audio.AssistantVoiceService
import app.audio.FinalResult
import app.audio.PartialResult
import app.audio.SpeechListener
import app.language.LanguageDefaults
import app.language.LanguageSource
import app.language.VoiceSettings
import com.dalvaro.andcode.AndCodeApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.UUID

class WakeWordService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var listener: SpeechListener
    private var listenJob: Job? = null
    private var speaking = false

    /** The assistant request this service started or a showing session claimed. */
    var activeRequestId: String? = null
    var assistantShowing = false
    var requestFinished = true
    /** The pending hand-back of a finished request; a new showing of the same request cancels it. */
    var releaseJob: Job? = null
    /** A chat voice session that holds the microphone. */
    var activeSessionId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        listener = SpeechListener(this)
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(NotificationChannel(CHANNEL, getString(com.dalvaro.andcode.R.string.wake_word_channel), NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(com.dalvaro.andcode.R.string.wake_word_listening))
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
            if (Build.VERSION.SDK_INT >= 30) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
        updateState()
        return START_STICKY
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        scope.cancel()
        listener.destroy()
        super.onDestroy()
    }

    /** Listens while the microphone is free, or while the assistant speaks and barge-in is on. */
    @Synchronized
    fun updateState() {
        val prefs = (application as AndCodeApplication).settings.prefs
        val listen = activeSessionId == null &&
            (!assistantShowing || (speaking && prefs.getBoolean("tts_barge_in_enabled", true)))
        if (!listen) {
            listenJob?.cancel()
            listenJob = null
            listener.destroy()
        } else if (listenJob?.isActive != true) {
            listenJob = scope.launch { listenLoop() }
        }
    }

    private suspend fun listenLoop() {
        val prefs = (application as AndCodeApplication).settings.prefs
        while (scope.isActive) {
            val phrase = normalize(prefs.getString("wake_word_phrase", null) ?: "hey and code")
            val tag = resources.configuration.locales.get(0)?.toLanguageTag()?.takeUnless { it.isBlank() } ?: "en-US"
            // The pass ends as soon as the phrase is heard, in partial or final text.
            val heard = listener.recognize(tag).firstOrNull { event ->
                val text = (event as? PartialResult)?.text ?: (event as? FinalResult)?.text
                text != null && phrase.isNotEmpty() && normalize(text).contains(phrase)
            } != null
            if (heard) {
                onWakeWord()
                if (listenJob?.isActive != true) return
            }
            delay(200L)
        }
    }

    private fun onWakeWord() {
        synchronized(this) {
            if (assistantShowing) {
                interruptHandler?.invoke()
                return
            }
            val id = UUID.randomUUID().toString()
            activeRequestId = id
            requestFinished = false
            assistantShowing = true
            updateState()
            AssistantVoiceService.instance?.showSession(Bundle().apply { putString("assistant_request_id", id) }, 0)
        }
    }

    companion object {
        private const val CHANNEL = "wake_word"
        private const val NOTIFICATION_ID = 7301
        private const val RELEASE_DELAY_MS = 500L

        @Volatile
        var instance: WakeWordService? = null

        /** Installed by a showing assistant session: the wake phrase heard while it speaks. */
        @Volatile
        var interruptHandler: (() -> Unit)? = null

        /** The session of request [id] is gone: listen for the wake word again shortly after. */
        fun releaseRequest(id: String) {
            val service = instance ?: return
            synchronized(service) {
                if (service.activeRequestId != id) return
                service.requestFinished = true
                service.releaseJob?.cancel()
                service.releaseJob = service.scope.launch {
                    delay(RELEASE_DELAY_MS)
                    synchronized(service) {
                        if (service.activeRequestId == id && service.requestFinished) {
                            service.activeRequestId = null
                            service.assistantShowing = false
                            service.speaking = false
                            service.releaseJob = null
                            service.updateState()
                        }
                    }
                }
            }
        }

        /** The session of request [id] started or stopped speaking an answer. */
        fun setSpeaking(id: String, speaking: Boolean) {
            val service = instance ?: return
            synchronized(service) {
                if (service.activeRequestId != id) return
                service.speaking = speaking
                service.updateState()
            }
        }

        /** Lower case letters and digits, words single-spaced: "Hey, AndCode!" -> "hey andcode". */
        private fun normalize(text: String): String =
            text.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

        /** The chat's voice session [id] (activeSessionId) has ended: the wake word may listen again. */
        fun releaseSession(id: String) {
            val service = instance ?: return
            synchronized(service) {
                if (service.activeSessionId != id) return
                service.activeSessionId = null
                service.updateState()
            }
        }

        /** The wake word can run: the microphone may be used and [language]'s model is stored. */
        fun isAvailable(context: Context, source: LanguageSource, language: VoiceSettings): Boolean =
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                source.store.exists(LanguageDefaults.keyFor(language))

        /** Starts the service when the wake word is on and the microphone may be used. */
        fun startIfEnabled(app: AndCodeApplication) {
            if (!app.settings.prefs.getBoolean("wake_word_enabled", false)) return
            if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
            app.startForegroundService(Intent(app, WakeWordService::class.java))
        }
    }
}
