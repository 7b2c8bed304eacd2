/*
 * Drives the app's own account client against the Python stub, started once for the class with one
 * password account, for two rules: a Telegram status check succeeds only with the nonce
 * telegramStart gave, and a refresh token works once. The stub's address reaches the client
 * through the llmcode.api property, set in startStub and cleared in stopStub. Each test then calls
 * the client directly, with no screen.
 */
package app.account

import kotlinx.coroutines.runBlocking
import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.AndCodeApplication
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The account client against stubs/llmcode/server.py, started on a free loopback port: the rules the
 * account screen's tests (AccountScreenTest) do not reach, the Telegram cookie check and refresh-token rotation.
 */
@RunWith(RobolectricTestRunner::class)
class LlmcodeApiTest {
    companion object {
        private const val SERVER = "stubs/llmcode/server.py"
        private lateinit var stub: Process

        @BeforeClass @JvmStatic fun startStub() {
            stub = ProcessBuilder(
                "python3", SERVER, "--port", "0", "--user", "dev@localhost:secret",
            ).redirectError(File("target/llmcode-stub.log")).start()
            // readLine blocks until the stub prints its first line, so no test runs before it
            // listens; the text after "listening on " is its base address.
            val first = stub.inputStream.bufferedReader().readLine()
            System.setProperty("llmcode.api", first.substringAfter("listening on ").trim())
        }

        @AfterClass @JvmStatic fun stopStub() {
            stub.destroy()
            System.clearProperty("llmcode.api")
        }
    }

    /** The app's own client (its account repository's). */
    private val api = ApplicationProvider.getApplicationContext<AndCodeApplication>().authRepository.api

    /**
     * Returns the ApiException that block threw; if block succeeds or throws another type, the
     * cast fails and the test with it.
     */
    private fun apiError(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    private fun signIn(): LlmcodeTokens = runBlocking { api.login("dev@localhost", "secret", "en") }

    @Test fun telegramStatusNeedsTheStartCookie() = runBlocking {
        val start = api.telegramStart("en")
        // No one has confirmed the login, so status is pending; the same code with any other
        // nonce, here "other", is refused as forbidden.
        assertEquals("pending", api.telegramStatus(start.loginCode, start.nonce, "en").status)
        assertEquals("forbidden", apiError { api.telegramStatus(start.loginCode, "other", "en") }.code)
    }

    @Test fun refreshRotatesTokens() = runBlocking {
        val tokens = signIn()
        val next = api.refresh(tokens.refresh!!, "en")
        assertNotEquals(tokens.access, next.access)
        // The old refresh token, already used once, is now refused as unauthorized, so each
        // refresh hands out a new pair and retires the old token.
        assertEquals("unauthorized", apiError { api.refresh(tokens.refresh!!, "en") }.code)
    }
}
