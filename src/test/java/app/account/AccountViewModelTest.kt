package app.account

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.account.state.FormViewModel
import app.runtime.ProviderKind
import app.runtime.ProviderKeyStore
import app.storage.PreferenceStore as SessionStore
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.testing.OpenCodeServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The account screen's view model over AndCodeApplication.authRepository, against stubs/llmcode/server.py. */
@RunWith(RobolectricTestRunner::class)
class AccountViewModelTest {
    companion object {
        private const val SERVER = "stubs/llmcode/server.py"
        private const val TOTP_SECRET = "JBSWY3DPEHPK3PXP"
        private lateinit var stub: Process
        private lateinit var base: String

        @BeforeClass @JvmStatic fun startStub() {
            stub = ProcessBuilder(
                "python3", SERVER, "--port", "0", "--user", "dev@localhost:secret",
                "--totp-user", "totp@localhost:secret:$TOTP_SECRET", "--telegram-ttl", "3",
                "--models", "llmcode-echo,deepseek-flash",
            ).redirectError(File("target/llmcode-vm-stub.log")).start()
            base = stub.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
            System.setProperty("llmcode.api", base)
            System.setProperty("llmcode.gateway", "$base/v1")
        }

        @AfterClass @JvmStatic fun stopStub() {
            stub.destroy()
            System.clearProperty("llmcode.api")
            System.clearProperty("llmcode.gateway")
        }
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
    private var botUrl: String? = null
    private val vm by lazy { FormViewModel(app.authRepository) { url: Any? -> botUrl = url as String } }
    private val state get() = vm.combinedState.value

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        do {
            check(System.currentTimeMillis() < deadline) { "$what never came: $state" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        } while (!condition())
    }

    private fun submit(email: String, password: String) {
        vm.update { s: Any? -> (s as app.account.state.AccountUiState).copy(emailInput = email, passwordInput = password) }
        vm.submit()
        waitFor("the sign-in's end") { !vm.stateFlow.value.busy }
    }

    @Test fun signInSyncsTheAccountIntoTheRuntimeAndSignOutRevokesIt() {
        val opencode = OpenCodeServer().apply { start() }
        try {
            val profiles = listOf(ConnectionProfile("srv", "Server", opencode.baseUrl))
            app.settings.prefs.edit().putString("connections", Json.encodeToString(ListSerializer(ConnectionProfile.serializer()), profiles)).commit()
            app.agentController.reload()
            submit(" dev@localhost ", "secret")
            waitFor("the synced profile") { state.signedIn && state.modelCount == 2 }
            assertEquals("dev@localhost", state.email)
            assertTrue(state.runtimeApplied)
            val session = SessionStore(app.settings.prefs).load()!!
            assertNotNull(session.keyId)
            val key = ProviderKeyStore(app.settings).keys()["llmcode"]!!
            assertEquals(listOf("llmcode-echo", "deepseek-flash"), runBlocking { app.authRepository.api.fetchModels(key) })
            assertEquals(listOf("llmcode-echo", "deepseek-flash"), app.settings.customProviderEntries().single { it.id == "llmcode" }.models)
            // deepseek-flash is the first of the known models the account offers.
            assertEquals("llmcode" to "deepseek-flash", app.settingsRepository.settings.value.let { it.providerId to it.modelId })
            // The remote runtime took the provider's config and key (runtimeApplied above).
            assertEquals("srv", app.agentController.find(ProviderKind.OPEN_CODE)!!.id)

            vm.resend()
            waitFor("the sign-out") { !state.signedIn && !vm.stateFlow.value.busy }
            assertNull(SessionStore(app.settings.prefs).load())
            assertNull(ProviderKeyStore(app.settings).keys()["llmcode"])
            assertTrue(app.settings.customProviderEntries().none { it.id == "llmcode" })
            assertNull(app.settingsRepository.settings.value.providerId)
            val api = app.authRepository.api
            val e = runCatching { runBlocking { api.fetchModels(key) } }.exceptionOrNull() as ApiException
            assertEquals("unauthorized", e.code)
            val fresh = runBlocking { api.login("dev@localhost", "secret", "en") }.access
            assertEquals("revoked", runBlocking { api.listKeys(fresh) }.keys.single { it.id == session.keyId }.status)
        } finally {
            opencode.close()
        }
    }

    @Test fun signInWithTheOneTimeCode() {
        submit("totp@localhost", "secret")
        assertNotNull(state.totpChallenge)
        assertFalse(state.signedIn)
        vm.update { s: Any? -> (s as app.account.state.AccountUiState).copy(totpInput = "000000") }
        vm.verifyCode()
        waitFor("the rejected code") { !vm.stateFlow.value.busy }
        assertEquals("totp_invalid", state.errorCode)
        val code = ProcessBuilder("python3", SERVER, "--totp", TOTP_SECRET).start().inputStream.bufferedReader().readText().trim()
        vm.update { s: Any? -> (s as app.account.state.AccountUiState).copy(totpInput = code) }
        vm.verifyCode()
        waitFor("the signed-in account") { state.signedIn && !vm.stateFlow.value.busy }
        assertEquals("totp@localhost", state.email)
    }

    @Test fun anEmptyOrWrongFieldGivesTheCodesError() {
        submit("dev@localhost", "")
        assertEquals("fields_required", state.errorCode)
        submit("dev@localhost", "wrong")
        assertEquals("invalid_credentials", state.errorCode)
        assertFalse(state.signedIn)
    }

    @Test fun telegramSignInIsConfirmedCancelledOrExpires() {
        vm.clearMessage()
        waitFor("the bot link") { botUrl != null && state.telegramPending }
        val confirm = FormBody.Builder().add("code", botUrl!!.substringAfter("start=")).add("username", "tg_dev").build()
        OkHttpClient().newCall(Request.Builder().url(botUrl!!).post(confirm).build()).execute().close()
        waitFor("the confirmed sign-in") { state.signedIn && !state.telegramPending && !vm.stateFlow.value.busy }

        botUrl = null
        vm.clearMessage()
        waitFor("the second bot link") { botUrl != null && state.telegramPending }
        vm.clear()
        assertFalse(state.telegramPending)
        assertTrue(vm.job == null)

        botUrl = null
        vm.clearMessage()
        waitFor("the expiry") { botUrl != null && !state.telegramPending }
        assertEquals("telegram_login_expired", state.errorCode)
    }
}
