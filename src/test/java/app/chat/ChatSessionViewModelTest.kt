/*
 * The chat view model's stuck-run diagnosis against the real OpenCode server (its model stand-in
 * asks for the bash permission on "run-bash COMMAND"). The view model is the one the app's root
 * builds (chatViewModel) for the app's active runtime. Its stuck-run clock is the wall clock, which
 * the main looper's clock doesn't move, so the test sets its last activity back rather than waiting
 * 150 s; the chat screen's other jobs are tested through the running app (app.ui2.ChatRouteContentTest).
 */
package app.chat

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import app.diagnostics.StuckReason
import app.ui2.chatViewModel
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.testing.OpenCodeServer
import com.dalvaro.andcode.testing.idleUntil
import java.time.Duration
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatSessionViewModelTest {
    companion object {
        @get:ClassRule @JvmStatic val server = OpenCodeServer()
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    @Test
    fun aQuietRunWaitingForPermissionIsDiagnosedAsSuch() {
        RuntimeLayerTest.connect(app, server.profile())
        val vm = chatViewModel(app, app.agentController.activeRuntime.value)
        val await = { done: () -> Boolean -> idleUntil(120_000, { "timed out; state: ${vm.state.value}" },
            { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }, done) }
        try {
            vm.sendMessage("run-bash echo wait", null, null, false)
            await { vm.state.value.pendingPermissions.isNotEmpty() }
            vm.lastActivityAt = System.currentTimeMillis() - 200_000L
            vm.throttledRefresh()
            await { vm.state.value.stuckDiagnosis != null }
            assertEquals(StuckReason.AWAITING_PERMISSION, vm.state.value.stuckDiagnosis!!.reason)
        } finally {
            vm.viewModelScope.cancel()
            RuntimeLayerTest.disconnect(app)
        }
    }
}
