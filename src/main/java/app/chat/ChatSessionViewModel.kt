/*
 * Drives one chat screen. It keeps a ChatUiState in a StateFlow and turns user actions (drafts,
 * attachments, sends, session switches) and runtime results into new copies of that state. When a
 * settings repository, prompt or request flows, or a client are given, the init block launches
 * background jobs, and those jobs call back into the internal members here, such as
 * diagnoseStuckRun, refreshActiveSession and onSessionCompleted. sendMessage sends an outgoing
 * message at once, parks it in _pendingMessages until the session is ready, or appends it to
 * _queuedMessages while a run is going; clearQueuedSession and sendNextQueued drain those lists.
 * Per-session bookkeeping (streamed ids, roles, seen part and tool-call ids) is cleared on every
 * open or reset, and loadGeneration is bumped so that work tied to an older generation can be told
 * apart.
 */
package app.chat

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.diagnostics.RunTranscript
import app.diagnostics.StuckDiagnosis
import app.diagnostics.StuckReason
import app.diagnostics.StuckRunAnalyzer
import app.messages.mergeMessages
import app.messages.toUiPart
import app.runtime.AgentRuntime
import app.runtime.ProviderKind
import app.settings.AppSettingsRepository
import app.sync.PullRequestStatusCache
import app.sync.SessionItem
import com.dalvaro.andcode.core.api.ConnectionQualityMonitor
import com.dalvaro.andcode.core.api.OpenCodeApiException
import com.dalvaro.andcode.core.api.OpenCodeMessage
import com.dalvaro.andcode.core.api.PromptAttachment
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

/**
 * Every host callback defaults to a no-op, so the view model can be built with no arguments. With
 * no client the init block starts no runtime jobs, and most actions return early. isSessionRunning
 * is asked only when openSession switches to another session, to decide whether that session
 * starts out in the running state.
 */
class ChatSessionViewModel(
    client: AgentRuntime? = null,
    eventFlow: SharedFlow<*>? = null,
    internal val onPermissionResolved: (String) -> Unit = {},
    internal val onQuestionResolved: (String) -> Unit = {},
    internal val onSessionCreated: () -> Unit = {},
    internal val onApplySystemPrompt: (String, String) -> Unit = { _, _ -> },
    internal val onRunStateChanged: (String, String?) -> Unit = { _, _ -> },
    internal val onSessionAborted: (String) -> Unit = {},
    internal val pullRequestStatusCache: PullRequestStatusCache? = null,
    monitorConnectionQuality: Boolean = false,
    requestFlow: SharedFlow<*>? = null,
    internal val settingsRepository: AppSettingsRepository? = null,
    internal val isEmbedded: Boolean = false,
    promptFlow: Flow<*>? = null,
    internal val awaitForeground: suspend () -> Unit = {},
    isMeteredNetwork: () -> Boolean = { false },
    internal val videoNotSupportedMessage: String = "Video files cannot be sent directly. Remove the video and attach images instead.",
    internal val workspaceAttachmentNoteTemplate: String = "[Attached file available in the workspace: %s]",
    internal val subagentDefaultTitle: String = "Subagent",
    internal val onCodexFastModeChanged: (Boolean?) -> Unit = {},
    codexFastMode: Boolean? = null,
    initialSendBehavior: String = "interrupt",
    internal val runtimeCatalogue: () -> RuntimeModelCatalogue? = { null },
    internal val isSessionRunning: (String) -> Boolean = { false },
) : ViewModel() {

    // toQueuedPreviews compares sessionId with ==, so a null sessionId selects the entries that
    // were queued while no session was open; resetSession relies on this.
    companion object {
        /**
         * Quiet time of 150,000 ms (150 s) after which a running session counts as possibly stuck.
         * throttledRefresh checks it before starting a diagnosis, and diagnoseStuckRun checks it
         * again once its network calls return.
         */
        const val THROTTLE_INTERVAL_MS = 150_000L

        /** Previews of the queued messages that belong to [sessionId]. */
        private fun toQueuedPreviews(sessionId: String?, queue: List<QueuedMessage>): List<QueuedMessagePreview> =
            queue
                .filter { it.sessionId == sessionId }
                .map { QueuedMessagePreview(it.id, it.displayText) }
    }

    // The runtime that every call of this chat goes to.
    internal val client: AgentRuntime? = client

    // Kept as a plain Flow; the element type is not fixed here.
    internal val eventFlow: Flow<*>? = eventFlow

    /** Time source for activity and stuck-run bookkeeping. */
    internal val clock: () -> Long = { System.currentTimeMillis() }

    // runtimeName comes from the client's display name and is empty when there is no client.
    internal val _state = MutableStateFlow(ChatUiState(runtimeName = client?.name ?: ""))

    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /** The voice input's listening loop, while it runs (ChatVoiceInput). */
    internal var voiceJob: Job? = null

    /** The listening loop's transcript, which a sent prompt empties (resetTranscript). */
    internal var voiceTranscript: app.audio.TranscriptBuilder? = null

    // The value "queue" makes sendMessage hold new prompts while a run is active. Any other value,
    // including the default "interrupt", sends them right away unless the runtime itself queues
    // prompts during a run.
    internal val _sendBehavior = MutableStateFlow(initialSendBehavior)

    val sendBehavior: StateFlow<String> = _sendBehavior.asStateFlow()

    init {
        MutableStateFlow("title")
    }

    internal val _childSessions = MutableStateFlow<List<Any>>(emptyList())

    // Cleared together with the other per-session sets in openSession and resetSession.
    internal val seenPartIds = LinkedHashSet<String>()

    /** Sessions that were aborted here; their idle events are ignored. */
    internal val ignoredSessionIds = LinkedHashSet<String>()

    /** The chat's per-message actions: questions dismissed here, pull requests dismissed and those shown. */
    internal val dismissedQuestionIds = LinkedHashSet<String>()
    internal val _dismissedPullRequestRefs = LinkedHashSet<String>()
    internal val pullRequests = MutableStateFlow<List<com.dalvaro.andcode.core.api.PullRequestRef>>(emptyList())

    // Holds queued messages for every session, each tagged with its sessionId.
    // state.queuedMessages shows only the previews for the active session.
    internal val _queuedMessages = MutableStateFlow<List<QueuedMessage>>(emptyList())

    /** Messages typed before the session history finished loading. */
    internal val _pendingMessages = MutableStateFlow<List<QueuedMessage>>(emptyList())

    // null means no explicit choice, so updateFastModeState falls back to fastModeDefault.
    internal var codexFastMode: Boolean? = codexFastMode

    // Keyed by message id. onSessionCompleted and refreshActiveSession take a snapshot of the keys
    // and then clear the map, and hand that snapshot on to merge or reconcile the history.
    internal val streamedMessages = LinkedHashMap<String, Any>()

    // Filled by toChatMessage for every converted message, including ones it then drops; cleared
    // on session open and reset.
    internal val messageRoles = LinkedHashMap<String, String>()

    internal val seenToolCallIds = LinkedHashSet<String>()

    // Always created, but monitoring starts only when there is a client and
    // monitorConnectionQuality is true.
    internal val connectionMonitor =
        ConnectionQualityMonitor(
            scope = viewModelScope,
            awaitForeground = awaitForeground,
            isMeteredNetwork = isMeteredNetwork,
        )

    // Starts at construction time, so the first stuck check measures from then until
    // recordActivity is called.
    internal var lastActivityAt: Long = clock()

    // The only launched job kept in a field, so that onCleared can cancel it directly.
    internal var eventJob: Job? = null

    // Set only through applyRunConfig; 0 when the selected model has no known context limit.
    internal var contextLimit: Long = 0L

    internal var fastModeTier: String? = null

    internal var fastModeDefault: Boolean = false

    // Set by scheduleRetry. While it is true, further calls to scheduleRetry do nothing.
    internal var isReconnectScheduled: Boolean = false

    // Set in throttledRefresh before a stuck check is launched. While it is true, no second check
    // starts.
    internal var isDiagnosing: Boolean = false

    internal var isRecovering: Boolean = false

    internal var lastDiagnosisAt: Long = 0L

    // Read by diagnoseStuckRun. A non-null value produces STREAM_DISCONNECTED when none of the
    // earlier causes apply, and becomes the diagnosis detail.
    internal var streamDisconnectReason: String? = null

    internal var lastStreamedMessageId: String? = null

    internal var pendingCommand: Pair<String, String>? = null

    internal var hasLoadedCommands: Boolean = false

    // Settings, prompt and request collectors depend only on their own inputs. All runtime work,
    // including startup, events, runtime info and session bootstrap, needs a client.
    init {
        if (settingsRepository != null) {
            viewModelScope.launch(block = SettingsObserverJob(this, settingsRepository))
            viewModelScope.launch(block = SettingsSyncJob(this, settingsRepository))
        }
        if (promptFlow != null) {
            viewModelScope.launch(block = PromptFlowCollector(promptFlow, this))
        }
        if (requestFlow != null) {
            viewModelScope.launch(block = RequestFlowCollector(requestFlow, this))
        }
        if (this.client != null) {
            viewModelScope.launch(block = RuntimeStartupJob(this))
            // The handle is stored so that onCleared can stop the event stream.
            eventJob = viewModelScope.launch(block = EventStreamJob(this))
            viewModelScope.launch(block = RuntimeInfoJob(this))
            if (monitorConnectionQuality) {
                // Monitoring needs both the flag and a client, because it sits inside the client
                // check.
                connectionMonitor.startMonitoring(ConnectionRecoveryHandler(this))
                viewModelScope.launch(block = ConnectionWatchJob(this))
            }
            viewModelScope.launch(block = SessionBootstrapJob(this))
        }
    }

    // viewModelScope is cancelled when the view model is cleared, which ends the other jobs too;
    // the event job is also cancelled here explicitly.
    override fun onCleared() {
        eventJob?.cancel()
    }

    // Both draft flags are reset so that showing a status does not make the UI reapply or mark a
    // restored draft. A null message clears the error.
    fun setStatusMessage(message: String?) {
        _state.update {
            it.copy(draftTextWasUpdated = false, isDraftRestored = false, errorMessage = message)
        }
    }

    // draftTextWasUpdated tells the UI that the text changed from here; consumeDraftUpdate
    // acknowledges it.
    fun setDraftText(text: String) {
        _state.update {
            it.copy(draftText = text, draftTextWasUpdated = true, isDraftRestored = false)
        }
    }

    /** Sets the working directory while no session is open. */
    fun setWorkingDirectoryIfIdle(directory: String?) {
        // Once a session is open its directory comes from the session, so a new working directory
        // is ignored.
        if (_state.value.activeSessionId != null) return
        _state.update {
            it.copy(workingDirectory = directory)
        }
    }

    fun clearDraft() {
        _state.update {
            it.copy(draftTextWasUpdated = true, isDraftRestored = false, draftText = "", errorMessage = null)
        }
    }

    // False when there is no error; otherwise the stored message text is classified, since the
    // original exception is no longer kept.
    fun hasTransientError(): Boolean {
        val error = _state.value.errorMessage ?: return false
        return ErrorClassifier.classifyMessage(error) == ErrorCategory.TRANSIENT_CONNECTION
    }

    fun consumeDraftUpdate() {
        _state.update {
            it.copy(draftTextWasUpdated = false, isDraftRestored = false)
        }
    }

    /** Applies [transform] to the send queue and refreshes the queue previews of the active session. */
    fun updateQueue(transform: (List<QueuedMessage>) -> List<QueuedMessage>) {
        // updateAndGet applies the transform atomically and returns the new list, so the previews
        // are built from exactly the list that was stored.
        val updated = _queuedMessages.updateAndGet(transform)
        _state.update {
            it.copy(queuedMessages = toQueuedPreviews(it.activeSessionId, updated))
        }
    }

    /**
     * Translates an [OpenCodeMessage] to the UI's [ChatMessage]
     * model and caches its role.
     */
    fun toChatMessage(message: OpenCodeMessage): ChatMessage? {
        // The role is cached before any filtering, so it is recorded even when this method returns
        // null.
        messageRoles[message.info.id] = message.info.role
        val uiParts = buildList {
            message.parts.forEach { part ->
                toUiPart(part, message.info.id)?.let { add(it) }
            }
        }.let { parts ->
            val messageId = message.info.id
            // Abort errors show no error part. Example: message "m1" with error "rate limited" and
            // no ErrorPart among its parts gets ErrorPart("m1-error", "rate limited") appended; if
            // it already has one, nothing is added.
            val infoError = message.info.error
            val errorText = if (infoError != null && !infoError.isAbort) infoError.message else null
            if (errorText != null) {
                if (parts.none { it is UiPart.ErrorPart }) {
                    parts + UiPart.ErrorPart("$messageId-error", errorText)
                } else {
                    parts
                }
            } else {
                parts
            }
        }
        // File parts also become attachments, with fallbacks for missing fields: filename
        // "attachment", mime "application/octet-stream", and an empty url.
        val attachmentParts =
            message.parts
                .filter { it.type == "file" }
                .map { p ->
                    PromptAttachment(
                        p.filename ?: "attachment",
                        p.mime ?: "application/octet-stream",
                        p.url ?: "",
                    )
                }
        // A message that has neither visible parts nor file parts is dropped, so callers using
        // mapNotNull simply skip it.
        if (uiParts.isEmpty() && attachmentParts.isEmpty()) return null
        return ChatMessage(
            id = message.info.id,
            isUser = message.info.role == "user",
            parts = uiParts,
            attachments = attachmentParts,
            createdAt = message.info.time.created,
            completedAt = message.info.time.completed,
        )
    }

    /**
     * Writes streamed parts into the message with [messageId]; marks the run as active.
     */
    fun updateMessageParts(messageId: String, parts: List<UiPart>) {
        // Works inside one update block, so the lookup and the replacement see the same list.
        _state.update { current ->
            val idx = current.messages.indexOfFirst { it.id == messageId }
            val messages = current.messages
            if (idx < 0) {
                // Unknown id: adopt it for the latest local user message with the same text,
                // otherwise append a streaming placeholder.
                val text = parts.filterIsInstance<UiPart.TextPart>().joinToString("") { it.text }
                // Joins the text parts with no separator; for example, parts "Hel" and "lo" give
                // "Hello". That text is matched against the text of local user messages.
                val pendingIdx = messages.indexOfLast { it.isUser && it.text == text }
                // Adopting only swaps the id of the newest matching user message; its parts and
                // the run flags stay as they were. Blank text is never adopted, so it always ends
                // up as a new placeholder.
                if (!text.isBlank() && pendingIdx >= 0) {
                    val updated = messages.toMutableList()
                    updated[pendingIdx] = updated[pendingIdx].copy(id = messageId)
                    current.copy(messages = updated)
                } else {
                    // A new id with no matching user message becomes a streaming assistant
                    // placeholder and marks the run as active and answered.
                    current.copy(
                        messages =
                            messages +
                                ChatMessage(
                                    id = messageId,
                                    isUser = false,
                                    parts = parts,
                                    isStreaming = true,
                                ),
                        isRunning = true,
                        isAwaitingResponse = false,
                        runRetry = null,
                    )
                }
            } else {
                val existing = messages[idx]
                val updated = messages.toMutableList()
                // Only non-user messages are marked as streaming; a user message keeps isStreaming
                // false.
                updated[idx] = existing.copy(parts = parts, isStreaming = !existing.isUser)
                current.copy(
                    messages = updated,
                    isRunning = true,
                    isAwaitingResponse = false,
                    runRetry = null,
                )
            }
        }
    }

    /**
     * Adds an attachment and its preview to the pending attachments.
     */
    fun addAttachmentPreview(attachment: PromptAttachment, preview: Bitmap) {
        // Attachments and previews are kept as two lists that line up by index; both are appended
        // in the same update so they stay the same length.
        _state.update {
            it.copy(
                pendingAttachments = it.pendingAttachments + attachment,
                attachmentPreviews = it.attachmentPreviews + preview,
            )
        }
    }

    // Moves the stuck-run clock forward. Writing state only when a diagnosis is shown avoids an
    // update on every event.
    fun recordActivity() {
        lastActivityAt = clock()
        // Clear any stale stuck-run diagnosis once the session is active again.
        if (_state.value.stuckDiagnosis != null) {
            _state.update {
                it.copy(stuckDiagnosis = null)
            }
        }
    }

    /** Starts a stuck-run check when a run has shown no activity for [THROTTLE_INTERVAL_MS]. */
    fun throttledRefresh() {
        // Example: with lastActivityAt 100 s in the past, elapsed is 100,000 < 150,000 and nothing
        // happens; after 150 s a StuckRunCheckJob is launched with the elapsed time. Idle
        // sessions, a missing client or a check already running also skip it.
        val runtime = client ?: return
        val current = _state.value
        val sessionId = current.activeSessionId ?: return
        if (current.isRunning && !isDiagnosing) {
            val elapsed = clock() - lastActivityAt
            if (elapsed < THROTTLE_INTERVAL_MS) return
            isDiagnosing = true
            lastDiagnosisAt = clock()
            viewModelScope.launch(block = StuckRunCheckJob(this, runtime, sessionId, elapsed))
        }
    }

    // After this, idle events for the session reach onSessionCompleted again.
    fun unignoreSession(sessionId: String) {
        ignoredSessionIds.remove(sessionId)
    }

    /**
     * Moves the messages typed before the active session was ready into the send queue
     * and starts sending them.
     */
    fun clearQueuedSession() {
        // Read-only sessions keep their pending messages. Pending entries for other sessions stay
        // in _pendingMessages, and only the active session's entries move, in order, to the end of
        // the send queue.
        val current = _state.value
        if (current.isReadOnly) return
        val activeSessionId = current.activeSessionId
        val pending = _pendingMessages.value
        val sessionQueue = pending.filter { it.sessionId == activeSessionId }
        if (sessionQueue.isEmpty()) return
        val remaining = pending.filterNot { it.sessionId == activeSessionId }
        _pendingMessages.value = remaining
        updateQueue { it + sessionQueue }
        // The pending texts were shown as prompt history; now that they are queue entries, the
        // history is cleared.
        _state.update {
            it.copy(promptHistory = emptyList(), hasPromptHistory = false)
        }
        // Sends the first entry unless a run is already going; the rest wait for
        // onSessionCompleted.
        sendNextQueued()
    }

    /**
     * Dequeues the next queued message of the active session and sends it,
     * unless the session is read-only or a run is in progress.
     */
    fun sendNextQueued() {
        // Takes the earliest queued entry of the active session, leaving entries of other sessions
        // in place.
        val current = _state.value
        if (current.isReadOnly) return
        if (current.isRunning) return

        val activeSessionId = current.activeSessionId
        val queue = _queuedMessages.value
        val index = queue.indexOfFirst { it.sessionId == activeSessionId }
        if (index < 0) return
        val nextMessage = queue[index]

        // The entry is removed before sending so it cannot be sent twice. Its attachments are put
        // back into state because sendMessage reads them from pendingAttachments.
        updateQueue { it - nextMessage }
        val draftAttachments = current.pendingAttachments
        val draftPreviews = current.attachmentPreviews
        _state.update {
            it.copy(pendingAttachments = nextMessage.attachments, attachmentPreviews = nextMessage.previews)
        }
        // fromQueue is true, so sendMessage does not add a second bubble and keeps the entry's
        // original message id if it has to queue the message again.
        sendMessage(nextMessage.text, nextMessage.messageId, nextMessage.displayText, true)
        _state.update {
            it.copy(pendingAttachments = draftAttachments, attachmentPreviews = draftPreviews)
        }
    }

    // Clears all per-session tracking, including ignored sessions, and shows the empty new-session
    // screen.
    fun resetSession() {
        streamedMessages.clear()
        messageRoles.clear()
        lastStreamedMessageId = null
        seenToolCallIds.clear()
        seenPartIds.clear()
        ignoredSessionIds.clear()
        // Pending messages typed with no session open survive a reset and are shown as prompt
        // history.
        val pendingTexts = _pendingMessages.value.filter { it.sessionId == null }.map { it.text }
        _state.update {
            it.copy(
                activeSessionId = null,
                loadGeneration = it.loadGeneration + 1,
                pendingSystemPrompt = null,
                sessionTitle = "",
                parentSession = null,
                isReadOnly = false,
                messages = emptyList(),
                pendingPermissions = emptyList(),
                pendingQuestions = emptyList(),
                isRunning = false,
                draftTextWasUpdated = false,
                isDraftRestored = false,
                isAwaitingResponse = false,
                draftText = "",
                sessionUsage = null,
                pendingAttachments = emptyList(),
                attachmentPreviews = emptyList(),
                sessionDirectory = null,
                promptHistory = pendingTexts,
                hasPromptHistory = pendingTexts.isNotEmpty(),
                queuedMessages = toQueuedPreviews(null, _queuedMessages.value),
                lastStatus = null,
                errorMessage = null,
            )
        }
    }

    /**
     * Falls back to the catalogue's default model when the selected model
     * no longer exists at its provider.
     */
    fun refreshModelSelection() {
        // Does nothing without a catalogue. It changes the model only for OpenCode or an unknown
        // backend, when the catalogue is for this server and not stale, and when both provider and
        // model are selected.
        val currentState = state.value
        val activeCatalogue = runtimeCatalogue.invoke() ?: return
        val providerId = currentState.providerId
        val modelId = currentState.modelId
        val runtime = client
        val runtimeId = runtime?.id
        val isOpenCode = runtime == null || runtime.kind == ProviderKind.OPEN_CODE
        val providers = activeCatalogue.providers
        val replacement: ModelSelection? =
            if (isOpenCode && runtimeId != null && activeCatalogue.runtimeId == runtimeId && !activeCatalogue.isRefreshing &&
                providerId != null && modelId != null
            ) {
                val provider = providers.all.firstOrNull { it.id == providerId }
                // Acts only when the provider is known, lists models, and no longer has the
                // selected one. An unknown provider or an empty model list leaves the choice
                // alone.
                if (provider != null && provider.models.isNotEmpty() && !provider.models.containsKey(modelId)) {
                    val defaultProviderId = activeCatalogue.preferredProviderId
                    val defaultModelId = activeCatalogue.preferredModelId
                    // Example: selection ("p1","m-old") where p1 lacks m-old, with defaults
                    // ("p2","m2"): if p2 is connected and has m2 the result is ("p2","m2");
                    // otherwise both ids become null.
                    if (defaultProviderId != null && defaultModelId != null) {
                        val fallback =
                            providers.all.firstOrNull {
                                it.id == defaultProviderId && providers.connected.contains(it.id)
                            }
                        if (fallback?.models?.containsKey(defaultModelId) == true) {
                            ModelSelection(defaultProviderId, defaultModelId)
                        } else {
                            ModelSelection(null, null)
                        }
                    } else {
                        ModelSelection(null, null)
                    }
                } else {
                    null
                }
            } else {
                null
            }
        // null means the current selection stays as it is.
        if (replacement == null) return
        val model =
            providers.all
                .firstOrNull { provider -> provider.id == replacement.providerId }
                ?.models
                ?.get(replacement.modelId)
        // The context limit is 0 when the replacement has no model entry, as with the (null, null)
        // selection.
        val contextLimit = model?.limit?.context ?: 0L
        // The modelName is kept from the current state; fast mode tier null makes fast mode
        // unavailable.
        applyRunConfig(replacement.providerId, replacement.modelId, currentState.modelName, contextLimit, null, false, null)
    }

    /**
     * Schedules a reconnect after [delayMs] milliseconds.
     *
     * Only one timer is active at a time.
     */
    fun scheduleRetry(delayMs: Long) {
        // Only the first call within a scheduled period starts a ReconnectJob; later calls return
        // until the flag is cleared.
        if (isReconnectScheduled) return
        isReconnectScheduled = true
        _state.update {
            it.copy(isConnectionLost = true)
        }
        viewModelScope.launch(block = ReconnectJob(delayMs, this))
    }

    /** Opens [sessionId] as a child of the currently open session. */
    fun openSessionWithTitle(
        sessionId: String,
        title: String,
        directory: String?,
        readOnly: Boolean,
    ) {
        // The parent reference is a snapshot of the session open now. With no session open the
        // parent is null, and openSession then treats the target as top-level and loads its
        // settings.
        val currentState = _state.value
        val parentId = currentState.activeSessionId
        openSession(
            sessionId,
            title,
            if (parentId != null) {
                ParentSessionRef(parentId, currentState.sessionTitle, currentState.sessionDirectory)
            } else {
                null
            },
            directory,
            readOnly,
        )
    }

    /** Texts of the queued messages that belong to [sessionId]. */
    fun queuedIdsFor(sessionId: String): LinkedHashSet<String> {
        // Covers _queuedMessages only; openSession builds its own set that includes pending
        // messages as well.
        return _queuedMessages.value
            .filter { it.sessionId == sessionId }
            .mapTo(LinkedHashSet()) { it.text }
    }

    /**
     * Returns `true` when the last message is a completed reply and the history
     * holds a non-user message that is not in [baseline].
     */
    fun isLastReplyComplete(
        history: List<OpenCodeMessage>,
        baseline: Set<String>,
    ): Boolean {
        // Example: history ending with an assistant message whose time.completed is set, where
        // some non-user id is missing from baseline, gives true. A last message from the user, or
        // no new non-user id, gives false.
        val latest = history.lastOrNull() ?: return false
        val assistant = latest.info ?: return false
        if (assistant.role == "user" || history.isEmpty()) return false
        val hasNewReply = history.any { it.info.role != "user" && it.info.id !in baseline }
        return hasNewReply && assistant.time.completed != null
    }

    fun resolveDirectory(session: SessionItem): String? {
        // Order of precedence: the session's own directory, then the open session's directory,
        // then the working directory.
        return session.session.directory ?: _state.value.sessionDirectory ?: _state.value.workingDirectory
    }

    /** Records [error] and schedules a reconnect when it looks like a dropped connection. */
    fun handleError(error: Throwable) {
        // The shown message comes from errorText, called with the error and "Operation failed".
        _state.update {
            it.copy(errorMessage = errorText(error, "Operation failed"))
        }

        // API exceptions are classified by HTTP status code and other errors by their message
        // text.
        val category = when (error) {
            is OpenCodeApiException -> ErrorClassifier.classifyStatus(error.statusCode)
            else -> ErrorClassifier.classifyMessage(error.message)
        }

        if (category == ErrorCategory.TRANSIENT_CONNECTION) {
            // Reconnects 5,000 ms later. If a retry is already scheduled, scheduleRetry ignores
            // this call.
            scheduleRetry(5000L)
        }
    }

    /**
     * Handles a session going idle: finishes streaming messages, reconciles
     * the history and sends the next queued message.
     */
    fun onSessionCompleted(sessionId: String) {
        // Sessions aborted through abortRun are skipped, so their idle event does not finish
        // messages or send queued ones.
        if (ignoredSessionIds.contains(sessionId)) return
        // The ids are copied before the map is cleared so that IdleReconcileJob still knows which
        // messages were streamed.
        val streamedIds = streamedMessages.keys.toSet()
        streamedMessages.clear()
        _state.update { current ->
            current.copy(
                messages = current.messages.map { if (it.isStreaming) it.copy(isStreaming = false) else it },
                isRunning = false,
                isAwaitingResponse = false,
            )
        }
        // Runs even without a client; refreshSessionDiff returns early in that case.
        refreshSessionDiff(sessionId)
        val runtime = client
        if (runtime != null) {
            val queuedTexts = queuedIdsFor(sessionId)
            viewModelScope.launch(block = IdleReconcileJob(runtime, sessionId, this, streamedIds, queuedTexts))
        }
        // Called on every completion that is not ignored, not only when a new session was created.
        onSessionCreated()
        // isRunning was set false above, so the next queued message of the active session can be
        // sent now.
        sendNextQueued()
    }

    fun applyRunConfig(
        providerId: String?,
        modelId: String?,
        modelName: String?,
        contextLimit: Long,
        fastModeTier: String?,
        fastModeDefault: Boolean,
        modelLabel: String?,
    ) {
        // The fields are stored before the state update because updateFastModeState reads
        // fastModeTier and fastModeDefault. A chosen variant survives only if both provider and
        // model are unchanged.
        this.contextLimit = contextLimit
        this.fastModeTier = fastModeTier
        this.fastModeDefault = fastModeDefault
        _state.update {
            it.copy(
                selectedVariant = if (providerId == it.providerId && modelId == it.modelId) it.selectedVariant else null,
                modelLabel = modelLabel,
                providerId = providerId,
                modelId = modelId,
                modelName = modelName,
            )
        }
        updateFastModeState()
    }

    // Example: tier "x", codexFastMode null, fastModeDefault true gives available and enabled.
    // With codexFastMode false it gives available but disabled. A null tier disables both.
    fun updateFastModeState() {
        val available = fastModeTier != null
        _state.update {
            it.copy(
                isFastModeAvailable = available,
                isFastModeEnabled = available && (codexFastMode ?: fastModeDefault),
            )
        }
    }

    fun openSession(
        sessionId: String,
        title: String,
        parent: ParentSessionRef? = null,
        directory: String?,
        readOnly: Boolean = false,
        pendingPrompt: String? = null,
    ) {
        // Without a client nothing happens. A blank id means no session, which is handled as a
        // full reset.
        val apiInstance = client ?: return
        if (sessionId.isBlank()) {
            resetSession()
            return
        }
        // Reopening the session that is already active keeps its running flags, usage and pending
        // prompt. Switching takes the running state from isSessionRunning.
        val shouldReconnect = _state.value.activeSessionId != sessionId
        val resumeRunning = shouldReconnect && isSessionRunning(sessionId)
        if (shouldReconnect) {
            // Aborted-session ids are kept while the same session is reopened, so a late idle
            // event from an abort there is still ignored.
            ignoredSessionIds.clear()
        }
        _state.update {
            it.copy(
                loadGeneration = it.loadGeneration + 1,
                pendingSystemPrompt = null,
                sessionUsage = if (shouldReconnect) null else it.sessionUsage,
            )
        }
        streamedMessages.clear()
        messageRoles.clear()
        lastStreamedMessageId = null
        seenToolCallIds.clear()
        seenPartIds.clear()
        // Pending texts for this session become the prompt history until the session is ready.
        val pendingTexts = _pendingMessages.value.filter { it.sessionId == sessionId }.map { it.text }
        // Show the session's queued and pending messages until its history is loaded.
        val placeholders =
            (_queuedMessages.value + _pendingMessages.value)
                .filter { it.sessionId == sessionId }
                .map { queued ->
                    val id = queued.messageId ?: UUID.randomUUID().toString()
                    val text = queued.text.takeIf { it.isNotEmpty() }
                    val parts =
                        if (text != null) listOf(UiPart.TextPart(UUID.randomUUID().toString(), text)) else emptyList()
                    ChatMessage(
                        id = id,
                        isUser = true,
                        parts = parts,
                        attachments = queued.attachments,
                        attachmentPreviews = queued.previews,
                    )
                }
        // isLoadingMessages is set before the history job starts; a blank directory is stored as
        // null.
        _state.update {
            it.copy(
                activeSessionId = sessionId,
                sessionTitle = title,
                parentSession = parent,
                isReadOnly = readOnly,
                messages = placeholders,
                pendingPermissions = emptyList(),
                pendingQuestions = emptyList(),
                isRunning = if (shouldReconnect) resumeRunning else it.isRunning,
                isLoadingMessages = true,
                isAwaitingResponse = if (shouldReconnect) resumeRunning else it.isAwaitingResponse,
                sessionDirectory = if (directory != null && !directory.isBlank()) directory else null,
                promptHistory = pendingTexts,
                hasPromptHistory = pendingTexts.isNotEmpty(),
                queuedMessages = toQueuedPreviews(sessionId, _queuedMessages.value),
                errorMessage = null,
                pendingPrompt = pendingPrompt ?: if (shouldReconnect) null else it.pendingPrompt,
            )
        }
        // A resumed running session starts its stuck-run timer from now, not from the last
        // activity of the previous session.
        if (resumeRunning) {
            recordActivity()
        }
        // Session settings load only for top-level sessions; child sessions opened with a parent
        // keep the current ones.
        if (parent == null) {
            val isCodex = apiInstance.kind == ProviderKind.CODEX
            viewModelScope.launch(block = SessionSettingsLoadJob(this, apiInstance, sessionId, isCodex))
        }
        refreshSessionStatus(sessionId)
        if (shouldReconnect) pullRequests.value = emptyList()
        viewModelScope.launch(block = PullRequestLookupJob(this, apiInstance, sessionId, _state.value.sessionDirectory))
        // Unlike queuedIdsFor, this includes pending messages, so the history load can tell which
        // local bubbles are still waiting.
        val queuedTexts =
            (_queuedMessages.value + _pendingMessages.value)
                .filter { it.sessionId == sessionId }
                .mapTo(LinkedHashSet()) { it.text }
        viewModelScope.launch(block = SessionHistoryLoadJob(apiInstance, sessionId, this, readOnly, queuedTexts))
    }

    /**
     * Sends [text] to the active session, or queues it when the history is not loaded yet
     * or a run is in progress and queueing applies. Known slash commands and skills are
     * sent as commands.
     */
    fun sendMessage(text: String, messageId: String?, displayText: String?, fromQueue: Boolean) {
        // knownMessageIds is taken before any local bubble is added, so it lists only the messages
        // that existed before this send.
        if (_state.value.isReadOnly) return
        val trimmed = text.trim()
        val attachments = _state.value.pendingAttachments
        val knownMessageIds = _state.value.messages.map { it.id }.toSet()
        val previews = _state.value.attachmentPreviews
        // Pairs each image attachment's filename with a preview found at the same list index.
        val imagePreviews =
            attachments
                .mapIndexedNotNull { index, attachment ->
                    if (!attachment.mime.startsWith("image/")) return@mapIndexedNotNull null
                    previews.getOrNull(index)?.let { attachment.filename to it }
                }.toMap()
        // Nothing is sent when there is neither text nor an attachment.
        if (trimmed.isEmpty() && attachments.isEmpty()) return
        // Any video attachment rejects the whole send with the configured message; the draft and
        // attachments stay in place.
        if (attachments.any { it.mime.startsWith("video/", ignoreCase = true) }) {
            _state.update {
                it.copy(errorMessage = videoNotSupportedMessage)
            }
            return
        }
        // Attachments with a non-blank workspace path are sent as text notes and the rest as
        // inline files. Example: text "fix" and path "src/a.kt" give "fix\n\n" followed by the
        // template filled with "src/a.kt".
        val (workspaceFiles, inlineFiles) =
            attachments.partition { attachment ->
                val path = attachment.workspacePath
                path != null && !path.isBlank()
            }
        val inlinePreviews = previews.filterIndexed { index, _ -> attachments.getOrNull(index)?.let { it.workspacePath.isNullOrBlank() } == true }
        val prompt =
            if (workspaceFiles.isEmpty()) {
                trimmed
            } else {
                val notes = workspaceFiles.joinToString("\n") { workspaceAttachmentNoteTemplate.format(it.workspacePath) }
                if (!trimmed.isBlank()) "$trimmed\n\n$notes" else notes
            }
        // The runtime check comes after the prompt is built but before anything is queued or
        // shown.
        val runtime = client
        if (runtime == null) {
            _state.update {
                it.copy(errorMessage = "The runtime is not configured")
            }
            return
        }

        // Example: "/review main\nfocus on tests" gives name "review", inline "main", rest "focus
        // on tests" and arguments "main\nfocus on tests". The text becomes a command only when the
        // name matches a known command or skill; otherwise it goes on as a normal prompt.
        var command: Pair<String, String>? = null
        if (trimmed.startsWith("/")) {
            val newline = trimmed.indexOf('\n')
            val firstLine = if (newline == -1) trimmed else trimmed.substring(0, newline)
            val tokens = firstLine.split(" ")
            val name = tokens.firstOrNull()?.trimStart('/')?.trim() ?: ""
            if (name.isNotEmpty()) {
                val inlineArguments = tokens.drop(1).joinToString(" ")
                val rest = if (newline == -1) "" else trimmed.substring(newline + 1)
                val arguments =
                    if (inlineArguments.isNotEmpty() && rest.isNotEmpty()) {
                        "$inlineArguments\n$rest"
                    } else {
                        // When only one side is non-empty the other is empty, so plain
                        // concatenation gives that side alone.
                        inlineArguments + rest
                    }
                val current = _state.value
                if (current.commands.any { it.name == name } || current.skills.any { it.name == name }) {
                    command = name to arguments
                }
            }
        }

        if (command != null) {
            val (name, arguments) = command
            if (!_state.value.isReadOnly) {
                val argumentText = if (!arguments.isBlank()) arguments else null
                val suffix = if (argumentText != null) " $argumentText" else null
                // The bubble shows a rebuilt form: "/review" when there are no arguments,
                // otherwise "/review " followed by the arguments.
                val commandText = "/" + name + (suffix ?: "")
                val currentIds = _state.value.messages.map { it.id }.toSet()
                val message =
                    ChatMessage(isUser = true, parts = listOf(UiPart.TextPart(UUID.randomUUID().toString(), commandText)))
                // Before the session is ready, commands wait in _pendingMessages with no
                // attachments; refreshActiveSession later moves them into the queue.
                if (!_state.value.isSessionReady) {
                    _pendingMessages.update { queue ->
                        queue +
                            QueuedMessage(
                                if (fromQueue) messageId else message.id,
                                commandText,
                                commandText,
                                emptyList(),
                                emptyList(),
                                _state.value.activeSessionId,
                            )
                    }
                    _state.update {
                        it.copy(
                            messages = if (fromQueue) it.messages else it.messages + message,
                            promptHistory = it.promptHistory + commandText,
                            hasPromptHistory = true,
                        )
                    }
                } else {
                    val queuesWhileRunning =
                        runtime.capabilities.queuesPromptsWhileRunning
                    // Sends at once when no run is active, or when neither queue mode nor
                    // runtime-side queuing applies. Example: running, behaviour "interrupt",
                    // runtime does not queue: sent now with wasRunning true. Running with "queue":
                    // queued locally.
                    if ((_sendBehavior.value != "queue" && !queuesWhileRunning) || !_state.value.isRunning) {
                        val wasRunning = _state.value.isRunning
                        _state.update {
                            it.copy(
                                messages = if (fromQueue) it.messages else it.messages + message,
                                isRunning = true,
                                isAwaitingResponse = true,
                                draftText = "",
                                runRetry = null,
                                errorMessage = null,
                            )
                        }
                        recordActivity()
                        // The generation is passed so the send job can compare it with the current
                        // one.
                        val generation = _state.value.loadGeneration
                        viewModelScope.launch(
                            block = CommandSendJob(this, runtime, generation, wasRunning, name, arguments, currentIds),
                        )
                    } else {
                        updateQueue { queue ->
                            queue +
                                QueuedMessage(
                                    if (fromQueue) messageId else message.id,
                                    commandText,
                                    commandText,
                                    emptyList(),
                                    emptyList(),
                                    _state.value.activeSessionId,
                                )
                        }
                        // A message that came from the queue already has its bubble, so none is
                        // added again.
                        if (!fromQueue) {
                            _state.update {
                                it.copy(messages = it.messages + message)
                            }
                        }
                    }
                }
            }
            return
        }

        // Before the session is ready, prompts wait in _pendingMessages. The displayed text falls
        // back to the trimmed input, and workspace notes are already part of the prompt.
        if (!_state.value.isSessionReady) {
            val message =
                ChatMessage(
                    isUser = true,
                    parts = listOf(UiPart.TextPart(UUID.randomUUID().toString(), prompt)),
                    attachments = attachments,
                    attachmentPreviews = _state.value.attachmentPreviews,
                )
            _pendingMessages.update { queue ->
                queue +
                    QueuedMessage(
                        if (fromQueue) messageId else message.id,
                        prompt,
                        displayText ?: trimmed,
                        inlineFiles,
                        inlinePreviews,
                        _state.value.activeSessionId,
                    )
            }
            // Attachments are cleared here because the pending entry now owns them.
            _state.update {
                it.copy(
                    messages = if (fromQueue) it.messages else it.messages + message,
                    pendingAttachments = emptyList(),
                    attachmentPreviews = emptyList(),
                    promptHistory = it.promptHistory + prompt,
                    hasPromptHistory = true,
                )
            }
            return
        }

        // Attachment-only sends have no text part.
        val parts =
            if (prompt.isNotEmpty()) listOf(UiPart.TextPart(UUID.randomUUID().toString(), prompt)) else emptyList()
        val message =
            ChatMessage(
                isUser = true,
                parts = parts,
                attachments = attachments,
                attachmentPreviews = _state.value.attachmentPreviews,
            )
        val queuesWhileRunning = runtime.capabilities.queuesPromptsWhileRunning
        if ((_sendBehavior.value != "queue" && !queuesWhileRunning) || !_state.value.isRunning) {
            // Records whether a run was already active, which is what the interrupt case looks
            // like.
            val wasRunning = _state.value.isRunning
            _state.update {
                it.copy(
                    messages = if (fromQueue) it.messages else it.messages + message,
                    isRunning = true,
                    isAwaitingResponse = true,
                    draftText = "",
                    runRetry = null,
                    errorMessage = null,
                )
            }
            recordActivity()
            val generation = _state.value.loadGeneration
            // Starts the prompt job with the prompt, the inline files, the image previews and the
            // ids known before the send.
            viewModelScope.launch(
                block = PromptSendJob(this, runtime, generation, wasRunning, prompt, inlineFiles, imagePreviews, knownMessageIds),
            )
            return
        }
        // While a run is active, the message joins the send queue and its bubble is shown now.
        // sendNextQueued sends it after the run completes.
        updateQueue { queue ->
            queue +
                QueuedMessage(
                    if (fromQueue) messageId else message.id,
                    prompt,
                    displayText ?: trimmed,
                    inlineFiles,
                    inlinePreviews,
                    _state.value.activeSessionId,
                )
        }
        _state.update {
            it.copy(
                messages = if (fromQueue) it.messages else it.messages + message,
                pendingAttachments = emptyList(),
                attachmentPreviews = emptyList(),
            )
        }
    }

    // Requires a client; the job does the actual status fetch.
    fun refreshSessionStatus(sessionId: String) {
        val runtime = client ?: return
        viewModelScope.launch(block = SessionStatusRefreshJob(this, sessionId, runtime))
    }

    // Requires a client; the job does the actual diff fetch.
    fun refreshSessionDiff(sessionId: String) {
        val runtime = client ?: return
        viewModelScope.launch(block = SessionDiffRefreshJob(this, sessionId, runtime))
    }

    /** Hands the pending system prompt to the host if the load generation still matches. */
    internal fun applyPendingSystemPrompt(sessionId: String, generation: Long) {
        // A different generation means openSession or resetSession ran since the load began, so
        // the prompt is not handed to the host.
        if (_state.value.loadGeneration == generation) {
            val prompt = _state.value.pendingSystemPrompt
            if (prompt != null) {
                onApplySystemPrompt(sessionId, prompt.text)
                _state.update {
                    it.copy(pendingSystemPrompt = null)
                }
            }
        }
    }

    /** Works out why a run has shown no activity and reacts to the cause. */
    internal suspend fun diagnoseStuckRun(runtime: AgentRuntime, sessionId: String, stuckForMs: Long) {
        // Both calls are wrapped in runCatching, so failures become a result here rather than an
        // exception.
        val healthResult = runCatching { runtime.health() }
        val messagesResult = runCatching { runtime.messages(sessionId) }
        val current = _state.value
        // The state may have changed while the calls ran. Nothing is reported unless the same
        // session is still active, still running and still quiet for at least 150,000 ms.
        if (current.activeSessionId == sessionId && current.isRunning && clock() - lastActivityAt >= THROTTLE_INTERVAL_MS) {
            val healthy = healthResult.getOrNull()?.healthy == true
            var detail: String? = healthResult.exceptionOrNull()?.let { errorText(it, "Unknown error") }
            val streamError = streamDisconnectReason
            val awaitingPermission = current.pendingPermissions.isNotEmpty()
            val awaitingQuestion = current.pendingQuestions.isNotEmpty()
            // If the history could not be fetched, an empty RunTranscript is analysed instead.
            val transcript = messagesResult.map { StuckRunAnalyzer.analyze(it) }.getOrDefault(RunTranscript())
            val reason: StuckReason
            // Causes are checked in priority order: unreachable runtime, provider error, missed
            // completion, open permission, open question, stream drop, provider retry, and finally
            // a running tool or no output.
            if (!healthy) {
                reason = StuckReason.RUNTIME_UNREACHABLE
            } else if (transcript.hasProviderError) {
                reason = StuckReason.PROVIDER_ERROR
                detail = transcript.providerError
            } else if (transcript.completionMissed) {
                reason = StuckReason.COMPLETION_MISSED
                detail = null
            } else if (awaitingPermission) {
                reason = StuckReason.AWAITING_PERMISSION
                detail = null
            } else if (awaitingQuestion) {
                reason = StuckReason.AWAITING_QUESTION
                detail = null
            } else if (streamError != null) {
                reason = StuckReason.STREAM_DISCONNECTED
                detail = streamError
            } else {
                val retry = current.runRetry
                if (retry != null) {
                    reason = StuckReason.PROVIDER_RETRYING
                    detail = retry.message
                } else {
                    detail = transcript.runningTool
                    reason = if (detail != null) StuckReason.TOOL_RUNNING else StuckReason.NO_OUTPUT
                }
            }
            val diagnosis = StuckDiagnosis(reason, detail, stuckForMs)
            when (diagnosis.reason) {
                // A provider error ends the run, shows the error and reconciles the history. No
                // stuck banner is kept.
                StuckReason.PROVIDER_ERROR -> {
                    _state.update {
                        it.copy(
                            isRunning = false,
                            isAwaitingResponse = false,
                            stuckDiagnosis = null,
                            errorMessage = diagnosis.detail,
                        )
                    }
                    // An empty set is passed because no streamed ids are being handed over for
                    // this reconcile.
                    val streamedIds = emptySet<String>()
                    val activeClient = client
                    if (activeClient != null) {
                        val queuedTexts = queuedIdsFor(sessionId)
                        viewModelScope.launch(
                            block = IdleReconcileJob(activeClient, sessionId, this, streamedIds, queuedTexts),
                        )
                    }
                }
                // A missed completion is treated as if the idle event had arrived.
                StuckReason.COMPLETION_MISSED -> onSessionCompleted(sessionId)
                else -> {
                    val previous = _state.value.stuckDiagnosis?.reason
                    _state.update {
                        it.copy(stuckDiagnosis = diagnosis)
                    }
                    // The status is refreshed only the first time NO_OUTPUT appears, not on each
                    // repeat diagnosis with the same reason.
                    if (diagnosis.reason == StuckReason.NO_OUTPUT && previous != StuckReason.NO_OUTPUT) {
                        refreshSessionStatus(sessionId)
                    }
                }
            }
        }
    }

    /** Notifies the host and aborts the run on runtimes that support it. */
    internal suspend fun abortRun(sessionId: String, runtime: AgentRuntime) {
        // The host is notified even when the runtime cannot abort. Runtimes without supportsAbort
        // stop here.
        onSessionAborted(sessionId)
        if (!runtime.capabilities.supportsAbort) return
        // A failing abort call counts as not aborted.
        val aborted = runCatching { runtime.abortSession(sessionId) }.getOrDefault(false)
        if (aborted) {
            // Marking the session as ignored makes its coming idle event skip onSessionCompleted.
            // Streaming flags are cleared only if the session is still on screen.
            ignoredSessionIds.add(sessionId)
            if (_state.value.activeSessionId == sessionId) {
                _state.update { current ->
                    current.copy(messages = current.messages.map { if (it.isStreaming) it.copy(isStreaming = false) else it })
                }
            }
        }
    }

    // Unlike refreshActiveSession, a failed fetch is thrown to the caller, and no streamed ids are
    // given to mergeMessages.
    internal suspend fun reloadMessages(sessionId: String, runtime: AgentRuntime) {
        val messages = runtime.messages(sessionId)
        _state.update { current ->
            val loaded = messages.mapNotNull { toChatMessage(it) }
            current.copy(messages = mergeMessages(loaded, current.messages, queuedTexts = queuedIdsFor(sessionId)))
        }
    }

    /**
     * Reloads the active session's history; on success marks the session ready
     * and flushes the pending messages. Returns whether the reload succeeded.
     */
    internal suspend fun refreshActiveSession(runtime: AgentRuntime): Boolean {
        // Without an active session there is nothing to load, so this counts as success and the
        // session is still marked ready.
        var loaded = true
        val sessionId = _state.value.activeSessionId
        if (sessionId != null) {
            val result = runCatching { runtime.messages(sessionId) }
            loaded = result.isSuccess
            if (loaded) {
                val messages = result.getOrThrow()
                // The streamed ids are taken and cleared only after a successful fetch, so a
                // failed reload keeps them for the next attempt.
                val streamedIds = streamedMessages.keys.toSet()
                streamedMessages.clear()
                _state.update { current ->
                    val converted = messages.mapNotNull { toChatMessage(it) }
                    current.copy(
                        messages = mergeMessages(converted, current.messages, streamedIds, queuedIdsFor(sessionId)),
                    )
                }
            }
        }
        if (loaded) {
            _state.update {
                it.copy(isSessionReady = true, errorMessage = null, isConnectionLost = false)
            }
            // The session is ready at this point, so pending messages move to the queue and the
            // first one is sent.
            clearQueuedSession()
        }
        return loaded
    }
}
