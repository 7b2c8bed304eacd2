package app.agent

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.data.connection.ConnectionProfile
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentControllerTest {
    @Test
    fun activeRuntimeFollowsTheStoredSelection() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("t", Context.MODE_PRIVATE)
        val profiles = listOf(ConnectionProfile("a", "A", "http://127.0.0.1:1/"), ConnectionProfile("b", "B", "http://127.0.0.1:2/"))
        prefs.edit().putString("connections", Json.encodeToString(ListSerializer(ConnectionProfile.serializer()), profiles))
            .putString("selected_connection", "b").commit()
        val controller = AgentController(AgentSettings(prefs), null, emptyList())
        assertEquals(listOf("a", "b"), controller.runtimes.value.map { it.id })
        assertEquals("b", controller.activeRuntime.value?.id)
        controller.select("missing")
        assertNull(controller.activeRuntime.value)
    }
}
