/*
 * Checks that the agent controller's active runtime follows the selection stored by
 * RuntimeLayerTest.connect, and that selecting an id with no profile leaves no active runtime.
 */
package app.agent

import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.data.connection.ConnectionProfile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentControllerTest {
    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    /**
     * Disconnecting after the test undoes the connect below for the tests that follow.
     */
    @After fun disconnectApp() = RuntimeLayerTest.disconnect(app)

    @Test
    fun activeRuntimeFollowsTheStoredSelection() {
        val profiles = arrayOf(ConnectionProfile("a", "A", "http://127.0.0.1:1/"), ConnectionProfile("b", "B", "http://127.0.0.1:2/"))
        RuntimeLayerTest.connect(app, *profiles, selected = "b")
        val controller = app.agentController
        // Other runtimes may be present, so the list is filtered to a and b while keeping the
        // controller's order.
        assertEquals(listOf("a", "b"), controller.runtimes.value.map { it.id }.filter { it in setOf("a", "b") })
        assertEquals("b", controller.activeRuntime.value?.id)
        controller.select("missing")
        assertNull(controller.activeRuntime.value)
    }
}
