/*
 * The voice assistant's jobs, through AssistantSession as the system shows it: the recognizer
 * hears a prompt, the selected runtime (the real OpenCode server) answers, the answer is spoken
 * with Android's TextToSpeech, and a permission the agent asks for is answered on the panel.
 */
package app.audio

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.testing.OpenCodeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import com.dalvaro.andcode.testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class AssistantSessionTest {
    companion object {
        @get:ClassRule @JvmStatic val server = OpenCodeServer()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun disconnectApp() = RuntimeLayerTest.disconnect(rule.activity.application as AndCodeApplication)

    /** A session shown over the app with the test server as the selected connection. */
    private fun showSession(): AssistantSession {
        val app = rule.activity.application as AndCodeApplication
        app.settings.prefs.edit().putString("assistant_workspace_path", server.directory.absolutePath).commit()
        RuntimeLayerTest.connect(app, server.profile())
        // as the system asks the app's session service for it
        val session = Robolectric.setupService(AssistantSessionService::class.java).onNewSession(null) as AssistantSession
        rule.runOnUiThread {
            session.onCreate()
            rule.activity.setContentView(session.onCreateContentView())
            session.onShow(null, 0)
            // the platform's speech engine has bound
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        return session
    }

    /** Runs the main looper (the session's coroutines, the recognizer, the player) until [done]. */
    private fun await(seconds: Int, done: () -> Boolean) = idleUntil(seconds * 1000L, done = done)

    private fun hear(text: String) {
        await(10) { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        rule.runOnUiThread { shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results) }
    }

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test
    fun spokenPromptIsAnsweredAloud() {
        val session = showSession()
        hear("what changed")
        await(60) { spoken().isNotEmpty() && session.voiceState.value == AssistantState.IDLE }
        // the stand-in model's answer to the prompt, not the prompt's own text
        val answer = session.response.value
        assertTrue(answer, answer.endsWith("You wrote 2 words (12 characters): what changed"))
        assertEquals(listOf(answer), spoken())
        rule.onNodeWithText(answer).assertExists()
    }

    @Test
    fun permissionIsAnsweredOnThePanel() {
        val session = showSession()
        hear("please run-bash")
        await(60) { session.voiceState.value == AssistantState.PERMISSION }
        rule.onNodeWithText("Allow once").performClick()
        await(60) { spoken().isNotEmpty() && session.voiceState.value == AssistantState.IDLE }
        assertEquals(null, session.pendingPermission.value)
    }
}
