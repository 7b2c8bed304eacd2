/*
 * What the chat screen shows for one runtime: the open session, its messages, the composer's draft
 * and attachments, the run's state, the queue, and the pending permission and question requests.
 * ChatSessionViewModel publishes it and replaces it with copies; every field defaults to the empty
 * new-chat screen.
 */
package app.chat

import android.graphics.Bitmap
import app.diagnostics.StuckDiagnosis
import app.ui.common.SelectedSystemPrompt
import com.dalvaro.andcode.core.api.OpenCodeCommand
import com.dalvaro.andcode.core.api.OpenCodeFileChange
import com.dalvaro.andcode.core.api.OpenCodeSkill
import com.dalvaro.andcode.core.api.PermissionRequest
import com.dalvaro.andcode.core.api.PromptAttachment
import com.dalvaro.andcode.core.api.RunRetry

data class ChatUiState(
    val runtimeName: String = "",
    val draftText: String = "",
    val draftTextWasUpdated: Boolean = false,
    val isDraftRestored: Boolean = false,
    val errorMessage: String? = null,
    val activeSessionId: String? = null,
    val workingDirectory: String? = null,
    val sessionTitle: String = "",
    val sessionDirectory: String? = null,
    val parentSession: ParentSessionRef? = null,
    val isReadOnly: Boolean = false,
    val isSessionReady: Boolean = false,
    val isLoadingMessages: Boolean = false,
    val loadGeneration: Long = 0L,
    val messages: List<ChatMessage> = emptyList(),
    val queuedMessages: List<QueuedMessagePreview> = emptyList(),
    val promptHistory: List<String> = emptyList(),
    val hasPromptHistory: Boolean = false,
    val pendingPrompt: String? = null,
    val pendingSystemPrompt: SelectedSystemPrompt? = null,
    val pendingAttachments: List<PromptAttachment> = emptyList(),
    /** One preview per pending attachment, in the same order. */
    val attachmentPreviews: List<Bitmap> = emptyList(),
    val isRunning: Boolean = false,
    val isAwaitingResponse: Boolean = false,
    val runRetry: RunRetry? = null,
    val lastStatus: String? = null,
    val stuckDiagnosis: StuckDiagnosis? = null,
    val isConnectionLost: Boolean = false,
    val pendingPermissions: List<PermissionRequest> = emptyList(),
    /** The pending questions' entries: the screen's question form and the answer/cancel actions read them. */
    val pendingQuestions: List<QuestionEntry> = emptyList(),
    val sessionUsage: SessionUsage? = null,
    val sessionDiff: List<OpenCodeFileChange> = emptyList(),
    val providerId: String? = null,
    val modelId: String? = null,
    val modelName: String? = null,
    val modelLabel: String? = null,
    val selectedVariant: String? = null,
    val isFastModeAvailable: Boolean = false,
    val isFastModeEnabled: Boolean = false,
    val commands: List<OpenCodeCommand> = emptyList(),
    val skills: List<OpenCodeSkill> = emptyList(),
    /** Voice input: listening, the recognizer working on what it heard, speech heard in this round. */
    val isListening: Boolean = false,
    val isProcessingSpeech: Boolean = false,
    val isSpeechDetected: Boolean = false,
    /** The chat's per-message actions (ActionFunctionAdapter): the message to scroll to, a patch's diff, the message it belongs to. */
    val scrollToMessageId: String? = null,
    val patchDiff: Any? = null,
    val activeMessageId: String? = null,
)

/** The session a child (subagent) session was opened from. */
data class ParentSessionRef(val id: String, val title: String, val directory: String?)

/** A provider and model pair; both null means no selection. */
data class ModelSelection(val providerId: String?, val modelId: String?)

/** Token and cost totals of the open session's assistant messages. */
data class SessionUsage(
    val inputTokens: Long,
    val outputTokens: Long,
    val cacheReadTokens: Long,
    val cacheWriteTokens: Long,
    val cost: Double,
)
