/*
 * The wake word's language model download from the voice settings: the app's ProviderSettingsViewModel
 * fetches through DownloadService from stubs/speech, and a language the stand-in has no model for
 * stays missing. (A model downloaded and stored: app.ui2.VoiceSettingsRouteTest, through the voice page.)
 */
package app.download

import com.dalvaro.andcode.testing.idleUntil
import androidx.test.core.app.ApplicationProvider
import app.audio.SpeechStub
import app.language.ModelMissing
import app.language.VoiceSettings
import com.dalvaro.andcode.AndCodeApplication
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WakeWordModelDownloadTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = SpeechStub()
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    @Test
    fun languageWithoutAModelStaysMissing() {
        val vm = app.newProviderSettingsViewModel()
        vm.loadLanguageModels(VoiceSettings("xx"))
        idleUntil(20_000) { vm.uiState.value.wakeWordModelStates["xx"] == ModelMissing }
        assertTrue(!File(app.filesDir, "speech-models/xx").exists())
    }
}
