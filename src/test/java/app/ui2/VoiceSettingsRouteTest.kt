/*
 * The settings-voice route (ScheduleAndVoiceRouteContent kind 1 = TtsSettingsComposable) in a
 * NavHost as AppNavGraph registers it, on the app's provider settings view model: the installed
 * speech engines are listed and one is chosen, rate and pitch are set, the sample plays through
 * Android's TextToSpeech and stops, the provider is switched, and the wake word turns on with its
 * language model downloaded from stubs/speech and its service started, then off again.
 */
package app.ui2

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import app.audio.SpeechStub
import app.language.ModelReady
import app.chat.ContextCallback
import app.runtime.ModelDownloader
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.feature.wakeword.WakeWordService
import com.dalvaro.andcode.testing.ComposeHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import com.dalvaro.andcode.testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class VoiceSettingsRouteTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = SpeechStub()
    }

    private val compose = createComposeRule()

    @get:Rule val host: RuleChain = ComposeHost.around(compose)

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    private fun installEngine(pkg: String, label: String) {
        val info = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply {
                packageName = pkg
                name = "$pkg.Service"
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), info)
    }

    /** Idles the page and the main looper (the view model's state) until [done]. */
    private fun await(done: () -> Boolean) = idleUntil(20_000, settle = { compose.waitForIdle() }, done = done)

    @Test fun voicePageChoosesEngineRateAndPitchPlaysTheSampleAndSwitchesTheWakeWord() {
        installEngine("org.example.tts", "Example Speech")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val viewModel = app.newProviderSettingsViewModel()
        compose.setContent {
            val nav = rememberNavController()
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
            val content = remember(nav) {
                ScheduleAndVoiceRouteContent(viewModel, app, { emptyList<Any>() }, { emptyList<Any>() }, ContextCallback(app, 2),
                    ModelDownloader(launcher, 3, mutableStateOf(false)), { false }, {}, nav)
            }
            NavHost(nav, "settings-voice") {
                composable("settings-voice") { entry -> content.invoke(this, entry, currentComposer, 0) }
            }
        }
        compose.onNodeWithText("Example Speech").performClick()
        compose.onNodeWithTag("voice-rate").performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        compose.onNodeWithTag("voice-pitch").performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        await { viewModel.uiState.value.ttsPitch == 0.8f }
        assertEquals("org.example.tts", viewModel.uiState.value.ttsAndroidEngine)
        assertEquals(1.5f, viewModel.uiState.value.ttsSpeechRate)

        // stopped while the engine is still starting, then played to the end
        compose.onNodeWithText("Play sample").performScrollTo().performClick()
        compose.onNodeWithText("Stop sample").performClick()
        compose.onNodeWithText("Play sample").performClick()
        compose.runOnIdle { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS) }
        await { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText != null }
        assertEquals(app.getString(com.dalvaro.andcode.R.string.voice_preview_sample),
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        compose.onNodeWithText("Play sample").assertExists()

        compose.onNodeWithText("OpenAI").performScrollTo().performClick()
        await { viewModel.uiState.value.ttsProvider == "openai" }

        compose.onNodeWithTag("Wake word").performScrollTo().performClick()
        await { viewModel.uiState.value.wakeWordModelStates[viewModel.uiState.value.language.id] == ModelReady }
        compose.onNodeWithText("Language model ready").assertExists()
        val language = viewModel.uiState.value.language.id
        assertTrue(File(app.filesDir, "speech-models/$language/${language}_dict").length() > 0)
        assertTrue(viewModel.uiState.value.wakeWordEnabled)
        assertEquals(WakeWordService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        compose.onNodeWithTag("Wake word").performScrollTo().performClick()
        await { !viewModel.uiState.value.wakeWordEnabled }
        assertEquals(WakeWordService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
