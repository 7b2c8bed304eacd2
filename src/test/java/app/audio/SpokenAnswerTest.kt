/*
 * Drives SpeechEngineHolder, built from the stored voice settings, through three providers. OpenAI
 * and ElevenLabs requests go to the SpeechStub started for the class, and the Android engine runs
 * on Robolectric's TextToSpeech shadow. Each test sets its provider through the settings
 * repository, builds the holder, and compares the list of SpeechState values that its speak flow
 * emits. Playback moves forward by idling the main looper while the flow is collected on an IO
 * thread.
 */
package app.audio

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.AndCodeApplication
import app.voice.speechEngineConfig
import app.voice.voiceOptions
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpokenAnswerTest {
    companion object {
        /**
         * The stub accepts only the ElevenLabs key given here, which the refused-key test does not
         * use.
         */
        @get:ClassRule @JvmStatic val stub = SpeechStub("--elevenlabs-key", "xi-right")
    }

    private val context = ApplicationProvider.getApplicationContext<AndCodeApplication>()
    private val store = context.settings
    private val settings = context.settingsRepository

    /**
     * Settings are read when the holder is built, so each test must set them before calling this.
     */
    private fun engineFromSettings() = SpeechEngineHolder(context, speechEngineConfig(voiceOptions(store)))

    /** Collects the prompt's states off the main thread while the main looper runs the players. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun speak(holder: SpeechEngineHolder, text: String, whileWaiting: () -> Unit = {}): List<SpeechState> {
        val states = GlobalScope.async(Dispatchers.IO) { holder.speak(text).toList() }
        // whileWaiting runs after collection has started, so a test can finish the engine's setup
        // while a prompt is pending.
        whileWaiting()
        while (!states.isCompleted) {
            // Each step moves the shadow looper's clock by 50 ms, and the short real sleep gives
            // the IO thread time to emit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        return runBlocking { states.await() }
    }

    @Test
    fun openAiVoiceFetchesMp3AndPlaysIt() {
        settings.setTtsProvider("openai")
        settings.setTtsOpenAiApiKey("sk-test")
        settings.setTtsOpenAiVoice("nova")
        var audio = ByteArray(0)
        // The provider runs when the player loads its source, while the tts- cache file still
        // exists; MediaInfo(400, 0) gives a 400 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider {
            audio = context.cacheDir.listFiles()!!.single { it.name.startsWith("tts-") }.readBytes()
            ShadowMediaPlayer.MediaInfo(400, 0)
        }
        assertEquals(listOf(PreparingState, SpeakingState, IdleState), speak(engineFromSettings(), "The build is green."))
        // an MPEG audio frame from the stand-in's espeak-ng and sox, deleted once played
        assertTrue(audio.size > 1000 && audio[0] == 0xFF.toByte() && audio[1].toInt() and 0xE0 == 0xE0)
        assertTrue(context.cacheDir.listFiles()!!.none { it.name.startsWith("tts-") })
    }

    @Test
    fun refusedElevenLabsKeyEndsInAnError() {
        settings.setTtsProvider("elevenlabs")
        settings.setTtsElevenLabsApiKey("xi-wrong")
        settings.setTtsElevenLabsVoiceId("rachel")
        val states = speak(engineFromSettings(), "Hello")
        assertEquals(PreparingState, states.first())
        assertTrue(states.size == 2 && states.last() is ErrorState)
    }

    @Test
    fun androidEngineSpeaksOnceBound() {
        val holder = engineFromSettings()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val states = speak(holder, "Done.") { shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS) }
        assertEquals(listOf(PreparingState, SpeakingState, IdleState), states)
        assertEquals(listOf("Done."), shadowOf(tts).spokenTextList)
    }
}
