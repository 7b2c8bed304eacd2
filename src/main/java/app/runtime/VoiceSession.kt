/*
 * The Claude Code session that the workspace screen may hold (none until a Claude Code runtime is
 * set up): its screen state and its provider's permission-mode store, the mode file and the
 * per-workspace entries, which save (and flush) writes back as JSON. Only what the workspace view
 * model uses stands here.
 */
package app.runtime

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File

class VoiceSession(val provider: Provider, val state: StateFlow<ClaudeCodeUiState> = MutableStateFlow(ClaudeCodeUiState()), val context: Context) {
    fun flush() = provider.save()

    /** Waits until the work the session's internals have running has ended. */
    suspend fun awaitStop() = context.app.sessionInternals.scope.coroutineContext.job.children.forEach { it.join() }

    class Provider(val modeFile: File, private val sessionsFile: File) {
        private val serializer = MapSerializer(String.serializer(), Entry.serializer())
        val lock = Any()
        val modeState = MutableStateFlow(PermissionMode.parse(modeFile.takeIf { it.isFile }?.readText()?.trim()))
        val sessions: MutableMap<String, Entry> =
            runCatching { Json.decodeFromString(serializer, sessionsFile.readText()) }.getOrDefault(emptyMap()).toMutableMap()

        fun save() = synchronized(lock) {
            sessionsFile.parentFile?.mkdirs()
            sessionsFile.writeText(Json.encodeToString(serializer, sessions))
        }
    }

    /** A workspace's session entry: the permission mode it runs with. */
    @Serializable
    data class Entry(val mode: String)
}

/** The Claude Code part of the workspace screen's state. */
class ClaudeCodeUiState
