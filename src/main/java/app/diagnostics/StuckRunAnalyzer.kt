/*
 * Why a run may look stuck. StuckRunAnalyzer reads a session's history into a RunTranscript; the
 * chat view model weighs it with the runtime's health and its own state into a StuckDiagnosis.
 */
package app.diagnostics

import com.dalvaro.andcode.core.api.OpenCodeMessage
import kotlinx.serialization.json.JsonPrimitive

enum class StuckReason {
    RUNTIME_UNREACHABLE,
    PROVIDER_ERROR,
    COMPLETION_MISSED,
    AWAITING_PERMISSION,
    AWAITING_QUESTION,
    STREAM_DISCONNECTED,
    PROVIDER_RETRYING,
    TOOL_RUNNING,
    NO_OUTPUT,
}

/** A diagnosis: the reason, a detail to show with it, and how long the run had been quiet. */
data class StuckDiagnosis(val reason: StuckReason, val detail: String?, val stuckForMs: Long)

/** What the history says about the latest run; the empty transcript says nothing. */
data class RunTranscript(
    val hasProviderError: Boolean = false,
    val providerError: String? = null,
    val completionMissed: Boolean = false,
    val runningTool: String? = null,
)

object StuckRunAnalyzer {
    /**
     * Looks at the last message: an assistant reply that failed (not by abort) is a provider error,
     * one that is complete means the completion was missed, and a tool part still "running" names
     * the running tool. A history ending in a user message says nothing.
     */
    fun analyze(messages: List<OpenCodeMessage>): RunTranscript {
        val last = messages.lastOrNull() ?: return RunTranscript()
        if (last.info.role == "user") return RunTranscript()
        val error = last.info.error
        if (error != null && !error.isAbort) {
            return RunTranscript(hasProviderError = true, providerError = error.message)
        }
        if (last.info.time.completed != null) return RunTranscript(completionMissed = true)
        val tool = last.parts.lastOrNull {
            it.type == "tool" && (it.state?.get("status") as? JsonPrimitive)?.content == "running"
        }
        return RunTranscript(runningTool = tool?.let { it.tool ?: "tool" })
    }
}
