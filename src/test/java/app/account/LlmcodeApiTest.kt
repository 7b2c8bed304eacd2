package app.account

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The account client against stubs/llmcode/server.py, started on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class LlmcodeApiTest {
    companion object {
        private const val SERVER = "stubs/llmcode/server.py"
        private const val TOTP_SECRET = "JBSWY3DPEHPK3PXP"
        private lateinit var stub: Process
        private val http = OkHttpClient()

        @BeforeClass @JvmStatic fun startStub() {
            stub = ProcessBuilder(
                "python3", SERVER, "--port", "0", "--user", "dev@localhost:secret",
                "--totp-user", "totp@localhost:secret:$TOTP_SECRET", "--telegram-ttl", "3",
                "--models", "llmcode-echo,deepseek-flash",
            ).redirectError(File("target/llmcode-stub.log")).start()
            val first = stub.inputStream.bufferedReader().readLine()
            System.setProperty("llmcode.api", first.substringAfter("listening on ").trim())
        }

        @AfterClass @JvmStatic fun stopStub() = stub.destroy()
    }

    private val api = LlmcodeApi(http)

    private fun apiError(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    private fun signIn(): LlmcodeTokens = runBlocking { api.login("dev@localhost", "secret", "en") }

    @Test fun signInWithPassword() {
        val tokens = signIn()
        assertNotNull(tokens.access)
        assertNotNull(tokens.refresh)
        assertNotNull(tokens.accountId)
        assertFalse(tokens.totpRequired)
    }

    @Test fun wrongPasswordGivesTheServerCode() {
        val e = apiError { api.login("dev@localhost", "nope", "en") }
        assertEquals("invalid_credentials", e.code)
        assertEquals(401, e.status)
    }

    @Test fun signInWithTotpChallenge() = runBlocking {
        val step = api.login("totp@localhost", "secret", "en")
        assertTrue(step.totpRequired)
        assertNull(step.access)
        val challenge = step.challenge!!
        assertEquals("totp_invalid", apiError { api.twoFactor(challenge, "000000", "en") }.code)
        val code = ProcessBuilder("python3", SERVER, "--totp", TOTP_SECRET).start()
            .inputStream.bufferedReader().readText().trim()
        assertNotNull(api.twoFactor(challenge, code, "en").access)
    }

    @Test fun telegramSignInIsConfirmedByTheBot() = runBlocking {
        val start = api.telegramStart("en")
        // The start data lands in the fields that hold them (LlmcodeApi built it with swapped arguments).
        assertTrue(start.expiresAtMs > System.currentTimeMillis())
        assertTrue(start.botUrl.endsWith("start=" + start.loginCode))
        assertEquals("pending", api.telegramStatus(start.loginCode, start.nonce, "en").status)
        val confirm = FormBody.Builder().add("code", start.loginCode).add("username", "tg_dev").build()
        http.newCall(Request.Builder().url(start.botUrl).post(confirm).build()).execute().close()
        val status = api.telegramStatus(start.loginCode, start.nonce, "en")
        assertEquals("confirmed", status.status)
        assertNotNull(status.access)
        assertEquals("forbidden", apiError { api.telegramStatus(start.loginCode, "other", "en") }.code)
    }

    @Test fun telegramLoginExpires() = runBlocking {
        val start = api.telegramStart("ru")
        Thread.sleep(start.expiresAtMs - System.currentTimeMillis() + 100)
        assertEquals("expired", api.telegramStatus(start.loginCode, start.nonce, "ru").status)
    }

    @Test fun refreshRotatesTokens() = runBlocking {
        val tokens = signIn()
        val next = api.refresh(tokens.refresh!!, "en")
        assertNotEquals(tokens.access, next.access)
        assertEquals("unauthorized", apiError { api.refresh(tokens.refresh!!, "en") }.code)
    }

    @Test fun profile() = runBlocking {
        val profile = api.getProfile(signIn().access)
        assertEquals("dev@localhost", profile.email)
        assertTrue(profile.emailVerified)
        assertNotNull(profile.balanceUsd)
    }

    @Test fun deviceKeyCreateListRevoke() = runBlocking {
        val access = signIn().access!!
        val created = api.createKey(access, "LLMcode Android")
        val key = created.keys.maxBy { it.createdAtMs }
        assertNotNull(created.secret)
        assertEquals(listOf("llmcode-echo", "deepseek-flash"), key.models)
        assertEquals("active", api.listKeys(access).keys.single { it.id == key.id }.status)
        api.revokeKey(access, key.id)
        assertEquals("revoked", api.listKeys(access).keys.single { it.id == key.id }.status)
        // The gateway's OpenAI-style error object has no code string: the status gives it.
        assertEquals("unauthorized", apiError { api.fetchModels(created.secret) }.code)
    }

    @Test fun modelsWithTheDeviceKey() = runBlocking {
        val secret = api.createKey(signIn().access!!, "LLMcode Android").secret
        assertEquals(listOf("llmcode-echo", "deepseek-flash"), api.fetchModels(secret))
    }

    @Test fun logoutRevokesTheSession() = runBlocking {
        val tokens = signIn()
        api.execute(api.buildPost("/api/auth/logout", buildJsonObject {
            put("access", tokens.access); put("refresh", tokens.refresh)
        }, null))
        assertEquals("unauthorized", apiError { api.getProfile(tokens.access) }.code)
    }
}
