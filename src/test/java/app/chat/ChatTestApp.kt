/*
 * Builds the chat view model for tests as the app builds it: the runtime is AgentController's
 * active one for a stored connection profile, the settings repository and strings are the
 * application's.
 */
package app.chat

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.agent.AgentController
import app.agent.AgentSettings
import app.runtime.AgentRuntime
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.data.connection.ConnectionProfile
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object ChatTestApp {
    val app: AndCodeApplication get() = ApplicationProvider.getApplicationContext()

    /** The active runtime after [profile] is stored as the one connection and selected. */
    fun runtime(profile: ConnectionProfile): AgentRuntime {
        val prefs = app.getSharedPreferences("connections", Context.MODE_PRIVATE)
        prefs.edit().putString("connections", Json.encodeToString(ListSerializer(ConnectionProfile.serializer()), listOf(profile)))
            .putString("selected_connection", profile.id).commit()
        return AgentController(AgentSettings(prefs), null, emptyList()).activeRuntime.value!!
    }

    /** The view model as ActionRunner builds it for [runtime], its new chats in [directory]. */
    fun viewModel(runtime: AgentRuntime, directory: File, sendBehavior: String = "interrupt"): ChatSessionViewModel {
        val settings = app.settingsRepository
        settings.setSendBehavior(sendBehavior)
        return ChatSessionViewModel(
            runtime,
            null,
            monitorConnectionQuality = true,
            settingsRepository = settings,
            videoNotSupportedMessage = app.getString(2131755645),
            workspaceAttachmentNoteTemplate = app.getString(2131755430),
            subagentDefaultTitle = app.getString(2131756441),
            onCodexFastModeChanged = settings::setCodexFastMode,
            codexFastMode = app.settings.codexFastMode(),
            initialSendBehavior = settings.settings.value.sendBehavior,
        ).also { it.setWorkingDirectoryIfIdle(directory.absolutePath) }
    }
}
