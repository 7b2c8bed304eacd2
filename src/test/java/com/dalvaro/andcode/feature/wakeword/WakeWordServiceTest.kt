/*
 * Tests WakeWordService's listening loop with Robolectric's shadow speech recognizers. A speech
 * timeout must lead, within 250 ms of main-looper time, to a new recognizer, and a partial result
 * containing the wake phrase must set an active request and show the assistant. recognizer() runs
 * the main looper's queued work before reading the latest shadow recognizer, so recognizers the
 * service created in posted tasks are seen.
 */
package com.dalvaro.andcode.feature.wakeword

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WakeWordServiceTest {
    private fun recognizer(): SpeechRecognizer {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer()
    }

    @Test
    fun listensAgainAfterSilenceAndClaimsARequestOnTheWakePhrase() {
        val service = Robolectric.buildService(WakeWordService::class.java).create().startCommand(0, 1).get()
        val first = recognizer()
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        val second = recognizer()
        assertNotSame(first, second)
        // The phrase arrives as a partial result, which is enough for the service to claim a
        // request.
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Hey and code, what changed?")) }
        shadowOf(second).triggerOnPartialResults(heard)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(service.activeRequestId)
        assertTrue(service.assistantShowing)
        // the assistant has the microphone now: no further pass starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(second, recognizer())
    }
}
