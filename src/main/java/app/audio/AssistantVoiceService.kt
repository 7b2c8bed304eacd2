/*
 * AndCode as the system's voice assistant: the VoiceInteractionService the user picks as digital
 * assistant (res/xml/assistant_service.xml), and the session service that gives every showing an
 * AssistantSession. The wake-word service shows a session through the running instance.
 */
package app.audio

import android.os.Bundle
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class AssistantVoiceService : VoiceInteractionService() {
    override fun onReady() {
        super.onReady()
        instance = this
    }

    override fun onShutdown() {
        if (instance === this) instance = null
        super.onShutdown()
    }

    companion object {
        @Volatile
        var instance: AssistantVoiceService? = null
    }
}

class AssistantSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = AssistantSession(this)
}
