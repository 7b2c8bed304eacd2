package app.runtime

import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.AndCodeApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CliRuntimesTest {
    @Test
    fun theAppOffersTheThreeCliAgentsAsRuntimes() {
        val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
        val controller = app.agentController
        assertTrue(controller.runtimes.value.map { it.id }.containsAll(listOf("antigravity-local", "codex-local", "claude-code-local")))
        for ((id, kind) in listOf("antigravity-local" to ProviderKind.ANTIGRAVITY, "codex-local" to ProviderKind.CODEX, "claude-code-local" to ProviderKind.CLAUDE_CODE)) {
            controller.select(id)
            assertEquals(kind, controller.activeRuntime.value!!.kind)
        }
    }
}
