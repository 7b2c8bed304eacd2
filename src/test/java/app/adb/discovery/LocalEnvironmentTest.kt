/*
 * Runs the terminal, workspace commands, the runtime management page, the diagnostics report and
 * the settings pages against an on-device Linux environment installed from a release that the
 * companion builds once and serves through ReleaseServer. setUp points the installer's download
 * base at that server and the proot binary at the host's before every test. Some tests delete the
 * installation, and the test order is not fixed, so each test that needs the environment installs
 * it first when installedRuntime() is null. Terminal tests poll a Repository's uiState until the
 * expected lines or status appear.
 */
package app.adb.discovery

import androidx.test.core.app.ApplicationProvider
import app.actions.WorkspaceCommandRunner
import app.runtime.LocalRuntimeInstaller
import app.runtime.ToolchainResolver
import app.runtime.actions.ReportBuilderLauncher
import app.status.ReportState
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.runtime.local.LocalRuntimeServiceTest.ReleaseServer
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import android.os.Looper
import com.dalvaro.andcode.testing.idleUntil
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import app.runtime.model.RuntimeError
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import com.dalvaro.andcode.MainActivity
import org.robolectric.Shadows.shadowOf
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The terminal's shell and the diagnostics report in the on-device Linux environment (the release
 * stub's, through Debian's proot); a failed install as the local runtime and OpenCode pages show it.
 */
@RunWith(RobolectricTestRunner::class)
class LocalEnvironmentTest {
    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    /**
     * MainActivity is launched for every test, though only the page test drives its screens.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        // release is set in startRelease, which runs before any test; commit writes the
        // preferences before the test reads them.
        app.settings.prefs.edit().putString(LocalRuntimeInstaller.DOWNLOAD_BASE_KEY, release!!.url)
            .putString(ToolchainResolver.PROOT_BINARY_KEY, "/usr/bin/proot").commit()
    }

    private fun Repository.await(what: String, done: (TerminalUiState) -> Boolean) {
        // Polls the terminal state for up to 60_000, and the failure message shows the last state
        // seen.
        idleUntil(60_000, { "no $what in ${uiState.value}" }) { done(uiState.value) }
    }

    // Typed ahead of the prompt over pipes, a command's output may follow the prompt on its line.
    private fun TerminalUiState.hasLine(text: String) = lines.any { it.text.trimEnd().endsWith(text) && !it.text.contains("echo") }

    @Test
    fun routeCommandAndTypedLinesRunInTheShell() {
        if (app.localRuntime.installer.installedRuntime() == null) app.localRuntime.installer.install(emptySet()) {}
        // The terminal opens in /workspace and types the given command, whose output is awaited
        // before any input.
        val terminal = Repository(app, "/workspace", "echo hi-$((6*7))")
        terminal.await("command output") { it.hasLine("hi-42") }
        terminal.updateInput("cd /tmp && pwd")
        terminal.submit()
        // An empty input after submit shows the typed line was consumed, not left in the field.
        terminal.await("pwd") { it.hasLine("/tmp") && it.currentInput.isEmpty() }
        // Without bracketed paste, each pasted line is entered.
        terminal.paste("echo one\necho two\n")
        terminal.await("pasted lines") { it.hasLine("one") && it.hasLine("two") }
        // After a screenful of output, clear (ESC[H ESC[J) blanks the screen: what follows starts at its top.
        terminal.updateInput("seq 1 30; clear; echo cleared-$((6*7))")
        terminal.submit()
        terminal.await("cleared") { it.hasLine("cleared-42") }
        // The last rows lines are the visible screen; its first line has to be the text echoed
        // after clear.
        val screen = terminal.uiState.value.lines.takeLast(terminal.rows).map { it.text.trimEnd() }
        assertEquals(screen.toString(), "cleared-42", screen.first())
        assertTrue(screen.toString(), screen.none { it.endsWith("30") || it.endsWith("two") })
        terminal.updateInput("exit 3")
        terminal.submit()
        // exit 3 ends the shell; the status turns EXITED and the exit code is kept as 3.
        terminal.await("exit") { it.status == TerminalStatus.EXITED }
        assertEquals(3, terminal.uiState.value.exitCode)
        // A new session starts empty and the route's command is not typed again.
        terminal.restart()
        assertEquals(TerminalStatus.RUNNING, terminal.uiState.value.status)
        terminal.updateInput("echo again")
        terminal.submit()
        terminal.await("second session") { it.hasLine("again") }
        assertFalse(terminal.uiState.value.hasLine("hi-42"))
        // Closes the session's client so the shell does not outlive the test.
        terminal.activeClient()!!.close()
    }

    @Test
    fun workspaceCommandRunsInItsGuestFolder() {
        if (app.localRuntime.installer.installedRuntime() == null) app.localRuntime.installer.install(emptySet()) {}
        // A folder under filesDir's runtime/workspace appears in the guest as /workspace/proj, as
        // the pwd output checked below shows.
        val folder = File(app.filesDir, "runtime/workspace/proj").apply { mkdirs() }
        val result = WorkspaceCommandRunner(app, folder).openSession(60_000, "pwd; echo $((6*7))")
        assertEquals(0, result.exitCode)
        // (proot may warn first about bindings this host lacks)
        assertEquals(listOf("/workspace/proj", "42"), result.output.trim().lines().takeLast(2))
    }

    @Test
    fun managementPageReportsTheRuntimeAndDeletesItOnlyWhenConfirmed() {
        if (app.localRuntime.installer.installedRuntime() == null) app.localRuntime.installer.install(emptySet()) {}
        val vm = workspace.RuntimeManagementViewModel(app)
        idleUntil(60_000, { "no report" }) { vm.uiState.value.report != null }
        assertTrue(vm.uiState.value.report!!.rows.all { it.ok })
        // The runtime is installed but not started in this test, and the page does not call it
        // ready.
        assertFalse(vm.uiState.value.runtimeReady)
        vm.requestDelete()
        // Dismissing sends nothing: after the main looper runs, no service has been started.
        vm.dismissDelete()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(app).nextStartedService)
        vm.requestDelete()
        // Confirming hides the dialog and starts LocalRuntimeService with ACTION_DELETE; the test
        // checks the request, not the deletion itself.
        vm.confirmDelete()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(vm.uiState.value.deleteConfirmVisible)
        assertEquals(com.dalvaro.andcode.runtime.local.LocalRuntimeService.ACTION_DELETE, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun aFailedInstallIsShownOnTheRuntimeAndOpenCodePagesWithTheButtonsThatApply() {
        app.localRuntime.installer.delete()
        // Points the download at a loopback address that serves nothing here, so installAndStart
        // must end in RuntimeError for the cast below to hold.
        app.settings.prefs.edit().putString(LocalRuntimeInstaller.DOWNLOAD_BASE_KEY, "http://127.0.0.1:9/").commit()
        runBlocking { app.localRuntime.installAndStart(emptySet(), true) }
        val failed = app.localRuntime.state.value.status as RuntimeError
        app.agentController.select(LocalRuntimeManager.PROFILE_ID)
        // With a runtime selected the app opens at the chat: launched again.
        rule.activityRule.scenario.close()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Local runtime").performScrollTo().performClick()
        // The page's refresh keeps the error.
        idleUntil(30_000, { "no error" }, rule::waitForIdle) { shown(failed.message) }
        // The error replaces the not-installed text rather than appearing beside it.
        assertFalse(shown("Not installed"))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("OpenCode").performScrollTo().performClick()
        idleUntil(30_000, { "no OpenCode page" }, rule::waitForIdle) { shown("Start") }
        assertTrue(shown(failed.message))
        // With a failed install the OpenCode page offers neither Update nor Roll back.
        assertFalse(shown("Update") || shown("Roll back"))
        // A remote server selected: the on-device server's state and buttons go.
        try {
            com.dalvaro.andcode.RuntimeLayerTest.connect(app, com.dalvaro.andcode.data.connection.ConnectionProfile("srv", "Server", "http://127.0.0.1:9/"))
            // Once a remote server is selected, both the Start button and the on-device error
            // leave the OpenCode page.
            idleUntil(30_000, { "still on-device" }, rule::waitForIdle) { !shown("Start") && !shown(failed.message) }
        } finally {
            // Disconnects and closes the activity even when a check above fails.
            com.dalvaro.andcode.RuntimeLayerTest.disconnect(app)
            scenario.close()
        }
    }

    @Test
    fun withoutTheLinuxEnvironmentTheTerminalCannotStart() {
        app.localRuntime.installer.delete()
        val terminal = Repository(app, null, null)
        // With the environment deleted, the terminal fails as soon as it is made, with no waiting,
        // and names the missing runtime as the cause.
        assertEquals(TerminalStatus.FAILED, terminal.uiState.value.status)
        assertEquals(TerminalFailure.RUNTIME_MISSING, terminal.uiState.value.failure)
    }

    @Test
    fun diagnosticsReportProbesTheInstalledEnvironment() = runBlocking {
        if (app.localRuntime.installer.installedRuntime() == null) app.localRuntime.installer.install(emptySet()) {}
        app.localRuntime.initialize()
        val report = ReportBuilderLauncher(app)()
        // The runtime is initialized but not started, so the report's state is the stopped message
        // with no detail.
        assertEquals(ReportState.Info(app.getString(com.dalvaro.andcode.R.string.diagnostics_stopped), null), report.state)
        assertEquals(listOf("shell", "opencode", "workspace"), report.rows.map { it.repository })
        assertTrue(report.rows.toString(), report.rows.all { it.ok })
        // The opencode row, the second, names the installed version from the runtime's metadata.
        assertTrue(report.rows[1].detail.contains(app.localRuntime.currentMetadata()!!.version))
        assertTrue(report.bytes > 0)
        // Without the environment nothing is probed.
        app.localRuntime.delete()
        val missing = ReportBuilderLauncher(app)()
        assertEquals(ReportState.Missing, missing.state)
        // With the environment deleted, the state is Missing and all three rows carry the skipped
        // text in place of a probe result.
        assertEquals(List(3) { app.getString(com.dalvaro.andcode.R.string.diagnostics_probe_skipped) }, missing.rows.map { it.detail })
    }

    companion object {
        /**
         * Walks up from the working directory to the first folder holding stubs; if none is found,
         * first throws and the class cannot start.
         */
        private val STUBS = generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "stubs") }.first { it.isDirectory }
        private var release: ReleaseServer? = null

        @BeforeClass
        @JvmStatic
        fun startRelease() {
            // --if-absent builds the release only when missing; the build's output goes to the
            // test's console, and a nonzero exit stops the class.
            val build = ProcessBuilder("bash", File(STUBS, "release/build.sh").path, "--if-absent").inheritIO().start()
            check(build.waitFor() == 0) { "stubs/release/build.sh failed" }
            // Serves the built release for the installer; setUp hands its url to the installer.
            release = ReleaseServer(File(STUBS, "release/build"))
        }

        @AfterClass
        @JvmStatic
        fun stopRelease() {
            // release is null if the build failed, so the server is closed only when it was
            // started.
            release?.close()
        }
    }
}
