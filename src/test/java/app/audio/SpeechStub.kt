/*
 * Test harness: stubs/speech/server.py (the OpenAI / ElevenLabs speech stand-in) on a free
 * loopback port, with the app pointed at it through the speech.api system property.
 */
package app.audio

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource

class SpeechStub(private vararg val args: String) : ExternalResource() {
    lateinit var url: String
        private set
    private lateinit var process: Process

    public override fun before() {
        process = ProcessBuilder(listOf("python3", File("stubs/speech/server.py").absolutePath, "--port", "0") + args)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("speech stub did not start")
        url = line.substringAfter("listening on ").trim()
        System.setProperty("speech.api", url)
    }

    public override fun after() {
        System.clearProperty("speech.api")
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
    }
}
