/*
 * The voice page of the running app (Menu -> Settings -> Voice): the installed speech engines are
 * listed and one is chosen, rate and pitch are set, the sample plays through Android's TextToSpeech
 * and stops, the provider is switched, and the wake word turns on with its language model
 * downloaded from stubs/speech and its service started, then off again.
 */
package app.ui2

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import app.audio.SpeechStub
import com.dalvaro.andcode.feature.wakeword.WakeWordService
import com.dalvaro.andcode.testing.ServerScreenTest
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Runs on Robolectric, so the speech engines, the package manager and the started services are
 * Robolectric shadows that the test reads back.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceSettingsRouteTest : ServerScreenTest() {
    companion object {
        /**
         * As a class rule the stub is set up once for every test in the class; JUnit reads such
         * rules only from a static field, hence the companion object with JvmStatic and the
         * annotation placed on the getter.
         */
        @get:ClassRule @JvmStatic val stub = SpeechStub()
    }

    /**
     * Registers a fake engine as a resolvable answer to the TTS service intent, so a query for
     * installed engines finds it under its label.
     */
    private fun installEngine(pkg: String, label: String) {
        val info = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply {
                packageName = pkg
                // For example "org.example.tts" gives the service class "org.example.tts.Service".
                name = "$pkg.Service"
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), info)
    }

    /**
     * A getter, so each await reads the settings value current at that moment rather than one
     * taken once.
     */
    private val settings get() = app.settingsRepository.settings.value

    @Test fun voicePageChoosesEngineRateAndPitchPlaysTheSampleAndSwitchesTheWakeWord() {
        installEngine("org.example.tts", "Example Speech")
        // The microphone permission is granted before the page opens, ahead of the wake-word
        // switch at the end.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openDrawer()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Voice").performScrollTo().performClick()
        await { shows("Example Speech") }
        compose.onNodeWithText("Example Speech").performClick()
        // SetProgress sets the slider value directly instead of dragging it.
        compose.onNodeWithTag("voice-rate").performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        compose.onNodeWithTag("voice-pitch").performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        // Waits only on the pitch, which is set last; the engine and rate are then checked
        // directly.
        await { settings.ttsPitch == 0.8f }
        assertEquals("org.example.tts", settings.ttsAndroidEngine)
        assertEquals(1.5f, settings.ttsSpeechRate)

        // stopped while the engine is still starting, then played to the end
        compose.onNodeWithText("Play sample").performScrollTo().performClick()
        compose.onNodeWithText("Stop sample").performClick()
        compose.onNodeWithText("Play sample").performClick()
        // The test reports the engine's init by hand once the UI is idle, so the sample queued by
        // the second click is spoken.
        compose.runOnIdle { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS) }
        // The last instance is the engine created by the second Play.
        await { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText != null }
        assertEquals(app.getString(com.dalvaro.andcode.R.string.voice_preview_sample),
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        compose.onNodeWithText("Play sample").assertExists()

        compose.onNodeWithText("OpenAI").performScrollTo().performClick()
        await { settings.ttsProvider == "openai" }

        compose.onNodeWithTag("Wake word").performScrollTo().performClick()
        await { shows("Language model ready") && settings.wakeWordEnabled }
        // With no language stored the device default is used; "en" gives speech-models/en/en_dict.
        val language = settings.wakeWordModelLanguage ?: Locale.getDefault().language
        // A non-empty dictionary file shows the model download was written to app storage.
        assertTrue(File(app.filesDir, "speech-models/$language/${language}_dict").length() > 0)
        // nextStartedService takes the next queued start intent from the shadow, so each check
        // sees a different intent.
        assertEquals(WakeWordService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        compose.onNodeWithTag("Wake word").performScrollTo().performClick()
        await { !settings.wakeWordEnabled }
        // Turning the switch off stops the same service that was started above.
        assertEquals(WakeWordService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
