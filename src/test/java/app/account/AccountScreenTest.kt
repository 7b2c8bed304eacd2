/*
 * The account screen (the settings-account route's AccountSettingsContent) against
 * stubs/llmcode/server.py: password sign-in with sync and sign-out (on a server, from MainActivity's
 * settings, after which the chat is answered with the account's model; and applied to the
 * runtime on this device, which restarts with it), the TOTP challenge, the errors
 * of an empty or wrong field, and the Telegram sign-in (bot link opened, confirmed, cancelled, expired).
 */
package app.account

import com.dalvaro.andcode.testing.idleUntil
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.runtime.ProviderKeyStore
import app.runtime.ProviderKind
import app.runtime.model.RuntimeRunning
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import com.dalvaro.andcode.runtime.local.LocalRuntimeServiceTest
import app.storage.PreferenceStore as SessionStore
import app.ui.common.AccountSettingsContent
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.testing.ComposeHost
import com.dalvaro.andcode.testing.OpenCodeServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    /**
     * The stub runs once for the class: startStub launches it before the first test and stopStub
     * ends it after the last, so what it keeps, such as the device keys it issued, is shared by
     * all tests.
     */
    companion object {
        private const val SERVER = "stubs/llmcode/server.py"
        /**
         * Given to the stub with the totp@localhost account and again to its --totp call in
         * signInWithTheOneTimeCode, which is how the test gets a code the stub accepts.
         */
        private const val TOTP_SECRET = "JBFHX9CSUMMI2IFV"
        private lateinit var stub: Process
        private lateinit var base: String

        @BeforeClass @JvmStatic fun startStub() {
            // Port 0 lets the stub choose its port. dev@localhost needs only a password,
            // totp@localhost also an authenticator code, and the two --models names are the ones
            // the sign-in tests expect back in this order. The last Telegram attempt waits for
            // telegram_login_expired within await's 30_000 limit, so the --telegram-ttl value has
            // to end inside it. stderr goes to a log file, so only the stdout line read below is
            // consumed.
            stub = ProcessBuilder(
                "python3", SERVER, "--port", "0", "--user", "dev@localhost:secret",
                "--totp-user", "totp@localhost:secret:$TOTP_SECRET", "--telegram-ttl", "8",
                "--models", "deepseek-v4-pro,qwen3-coder",
            ).redirectError(File("target/llmcode-screen-stub.log")).start()
            // readLine blocks until the stub prints its first line, so no test runs before it
            // listens; the text after "listening on " is its base address, which the site link is
            // later compared with.
            base = stub.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
            // The account API gets the stub's base address and the gateway its /v1 path; stopStub
            // clears both, so they hold for this class only.
            System.setProperty("llmcode.api", base)
            System.setProperty("llmcode.gateway", "$base/v1")
        }

        @AfterClass @JvmStatic fun stopStub() {
            stub.destroy()
            System.clearProperty("llmcode.api")
            System.clearProperty("llmcode.gateway")
        }
    }

    /**
     * The rule's ComponentActivity hosts show()'s screen; the test that needs the full app
     * launches MainActivity itself and still finds nodes through this rule.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val host: RuleChain = ComposeHost.around(rule)
    private val app get() = rule.activity.application as AndCodeApplication
    private var backs = 0

    /**
     * Shows the account screen alone in the rule's activity; its back callback only counts presses
     * in backs, so pressing back navigates nowhere.
     */
    private fun show() = rule.activity.setContent { MaterialTheme { AccountSettingsContent(rule.activity) { backs++ } } }

    /** Lets the main looper run the view model's work (its network calls finish off it) until [text] shows. */
    private fun await(text: String) = await(hasText(text, substring = true))

    /** As [await], until the button [label] can be pressed (the view model is not busy). */
    private fun awaitButton(label: String) = await(hasText(label) and isEnabled())

    /**
     * Between checks rule::waitForIdle runs; if nothing matches within 30_000, the failure names
     * the matcher and prints the whole semantics tree.
     */
    private fun await(matcher: SemanticsMatcher) = idleUntil(30_000, { "${matcher.description} never showed: " + rule.onRoot().printToString() },
        rule::waitForIdle) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * performTextInput adds to what a field holds, so this expects empty fields, as on a fresh
     * screen or after sign-out.
     */
    private fun signIn(email: String, password: String) {
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    /** The bot link the screen opened in the browser. */
    private fun openedUrl(): String = shadowOf(rule.activity).nextStartedActivity.data.toString()

    @Test fun signInSyncsTheAccountIntoTheRuntimeAndSignOutRevokesIt() {
        val opencode = OpenCodeServer().apply { start() }
        try {
            RuntimeLayerTest.connect(app, ConnectionProfile("srv", "Server", opencode.baseUrl))
            // An MCP server added as the MCP page does; the sign-in's config update keeps it.
            val runtime = app.serverManager().find(ProviderKind.OPEN_CODE)!!
            runBlocking { runtime.addMcpServer(Json.parseToJsonElement("""{"name":"docs","config":{"type":"local","command":["true"]}}""").jsonObject) }
            // From the chat of MainActivity: Menu -> Settings -> Account.
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            val openAccount = {
                await(hasTestTag("chat-screen"))
                rule.onNodeWithContentDescription("Menu").performClick()
                rule.onNodeWithContentDescription("Settings").performClick()
                rule.onNodeWithText("Account").performScrollTo().performClick()
            }
            openAccount()
            // The spaces around the email are not kept: the greeting awaited below reads "Signed
            // in as dev@localhost".
            signIn(" dev@localhost ", "secret")
            // Two models, as passed to the stub; the enabled Sync button marks the end of the
            // sign-in's work before any stored state is read.
            await("Models: 2")
            awaitButton("Sync")
            await("Signed in as dev@localhost")
            assertTrue(runBlocking { runtime.mcpServers() }.any { it.name == "docs" })
            // The stored session holds the id of the device key issued at sign-in; the key itself
            // is read so it can be tried again after sign-out.
            val session = SessionStore(app.settings.prefs).load()!!
            assertNotNull(session.keyId)
            val key = ProviderKeyStore(app.settings).keys()["llmcode"]!!
            // The llmcode provider entry lists the account's models in the stub's order.
            assertEquals(listOf("deepseek-v4-pro", "qwen3-coder"), app.settings.customProviderEntries().single { it.id == "llmcode" }.models)
            // deepseek-v4-pro is the first of the known models the account offers.
            assertEquals("llmcode" to "deepseek-v4-pro", app.settingsRepository.settings.value.let { it.providerId to it.modelId })

            // Sync again: the same key stays, the model list is fetched again.
            rule.onNodeWithText("Sync").performClick()
            awaitButton("Sync")
            assertEquals(session.keyId, SessionStore(app.settings.prefs).load()!!.keyId)

            // The running server takes the account's provider: two prompts in the chat with its model
            // (unknown to the server before) are answered through the account's gateway, which
            // takes only the device keys it issued.
            back()
            back()
            await(hasTestTag("chat-screen"))
            // Each awaited reply counts the prompt: for "hi" it ends in "You wrote 1 word (2
            // characters): hi", for "again" in "(5 characters): again".
            for (prompt in listOf("hi", "again")) {
                rule.onNodeWithTag("chat-message-input").performTextInput(prompt)
                rule.onNodeWithTag("chat-send").performClick()
                await("[deepseek-v4-pro stand-in] You wrote 1 word (${prompt.length} characters): $prompt")
            }

            openAccount()
            rule.onNodeWithText("Sign out").performClick()
            // When the Telegram button is enabled again the sign-out is done, and the session, the
            // device key, the llmcode provider entry and the selected provider must all be gone.
            awaitButton("Sign in with Telegram")
            assertNull(SessionStore(app.settings.prefs).load())
            assertNull(ProviderKeyStore(app.settings).keys()["llmcode"])
            assertTrue(app.settings.customProviderEntries().none { it.id == "llmcode" })
            assertNull(app.settingsRepository.settings.value.providerId)
            val api = app.authRepository.api
            // The key read before sign-out is now refused as unauthorized; if fetchModels
            // succeeds, the cast fails the test.
            val e = runCatching { runBlocking { api.fetchModels(key) } }.exceptionOrNull() as ApiException
            assertEquals("unauthorized", e.code)
            // Listing keys needs a valid access token, so the test signs in again; the old key is
            // still listed, with status revoked.
            val fresh = runBlocking { api.login("dev@localhost", "secret", "en") }.access
            assertEquals("revoked", runBlocking { api.listKeys(fresh) }.keys.single { it.id == session.keyId }.status)
            scenario.close()
        } finally {
            RuntimeLayerTest.disconnect(app)
            opencode.close()
        }
    }

    /**
     * The runtime is installed from the release stub and selected before the screen shows, so the
     * sign-in applies the account to it; the port read first tells whether it restarted.
     */
    @Test fun signInAppliesTheAccountToTheRuntimeOnThisDevice() {
        LocalRuntimeServiceTest.installFromRelease(app)
        try {
            app.agentController.select(LocalRuntimeManager.PROFILE_ID)
            val port = app.localRuntime.port
            show()
            signIn("dev@localhost", "secret")
            await("Models: 2")
            awaitButton("Sync")
            // The runtime restarted with the account's provider in the guest's config, and says so.
            assertTrue(port != app.localRuntime.port && app.localRuntime.state.value.status is RuntimeRunning)
            // No "not applied" notice appears anywhere, so the screen reports the account as
            // applied to the runtime.
            assertTrue(rule.onAllNodes(hasText("not applied", substring = true)).fetchSemanticsNodes().isEmpty())
            // The guest's providers include llmcode, with both account models as its keys.
            val llmcode = runBlocking { app.localAgent.providers() }.all.single { it.id == "llmcode" }
            assertEquals(setOf("deepseek-v4-pro", "qwen3-coder"), llmcode.models.keys)
            // A prompt is answered through the account's gateway with the device key.
            val session = runBlocking { RuntimeLayerTest.answeredSession(app.localAgent, "hello", "/workspace", "qwen3-coder") }
            val answer = runBlocking { app.localAgent.messages(session.id) }.last()
            assertEquals(null, answer.info.error)
            assertTrue(answer.text.isNotBlank())
        } finally {
            // Stopping in finally leaves the runtime stopped for later tests even when a check
            // above fails.
            runBlocking { app.localRuntime.stop() }
        }
    }

    @Test fun signInWithTheOneTimeCode() {
        show()
        signIn("totp@localhost", "secret")
        // totp@localhost's password is right, so Confirm appears for the code step; 000000 goes in
        // first to bring up the wrong-code message.
        awaitButton("Confirm")
        rule.onNodeWithText("Authenticator code").performTextInput("000000")
        rule.onNodeWithText("Confirm").performClick()
        await("Wrong authenticator code.")
        // The stub run with --totp prints the current code for the shared secret; its output is
        // read whole and trimmed.
        val code = ProcessBuilder("python3", SERVER, "--totp", TOTP_SECRET).start().inputStream.bufferedReader().readText().trim()
        // Replacement rather than input, because the field still holds the wrong code.
        rule.onNodeWithText("Authenticator code").performTextReplacement(code)
        rule.onNodeWithText("Confirm").performClick()
        await("Signed in as totp@localhost")
    }

    @Test fun anEmptyOrWrongFieldGivesTheCodesErrorAndTheSiteOpens() {
        show()
        rule.onNodeWithText("Sign in").performClick()
        // With both fields empty the screen asks for email and password without a request; a wrong
        // password then gets its own message.
        await("Enter your email and password.")
        rule.onNodeWithText("Email").performTextInput("dev@localhost")
        rule.onNodeWithText("Password").performTextInput("wrong")
        rule.onNodeWithText("Sign in").performClick()
        await("Wrong email or password.")
        rule.onNodeWithText("Open the LLMcode site").performClick()
        // The site link opens the stub's base address, read from the first activity the screen
        // started.
        assertEquals(base, openedUrl())
    }

    /**
     * Three Telegram attempts in a row: one confirmed, one cancelled after sign-out, and one left
     * alone until it expires.
     */
    @Test fun telegramSignInIsConfirmedCancelledOrExpires() {
        show()
        rule.onNodeWithText("Sign in with Telegram").performClick()
        await("Confirm the sign-in in the Telegram bot")
        val botUrl = openedUrl()
        // The bot link carries the login code after start=; the test confirms as the bot would,
        // posting that code and a username to the link, after which the screen greets that user.
        val confirm = FormBody.Builder().add("code", botUrl.substringAfter("start=")).add("username", "tg_dev").build()
        OkHttpClient().newCall(Request.Builder().url(botUrl).post(confirm).build()).execute().close()
        await("Signed in as tg_dev")
        awaitButton("Sync")

        rule.onNodeWithText("Sign out").performClick()
        awaitButton("Sign in with Telegram")
        // Only the first opened link is read; the links of later attempts stay queued unread.
        rule.onNodeWithText("Sign in with Telegram").performClick()
        await("Confirm the sign-in in the Telegram bot")
        rule.onNodeWithText("Cancel").performClick()
        awaitButton("Sign in with Telegram")

        rule.onNodeWithText("Sign in with Telegram").performClick()
        await("Confirm the sign-in in the Telegram bot")
        // Nothing confirms this third attempt, so its expiry shows as this error.
        await("Error: telegram_login_expired")
    }
}
