/*
 * The background jobs that ChatSessionViewModel launches in its viewModelScope, one class per job,
 * each a `suspend (CoroutineScope) -> Unit` built with the values it needs. They do the runtime
 * calls (history, prompts, commands, status, diff, health) and write the results back through the
 * view model's members; the event stream job turns the runtime's live events into streamed message
 * parts, run state and pending permission and question requests.
 */
package app.chat

import androidx.lifecycle.viewModelScope
import app.messages.toUiPart
import app.runtime.AgentRuntime
import app.settings.AppSettingsRepository
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.OpenCodeMessage
import com.dalvaro.andcode.core.api.OpenCodePart
import com.dalvaro.andcode.core.api.PermissionRequest
import com.dalvaro.andcode.core.api.PromptAttachment
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.core.api.QuestionRequest
import com.dalvaro.andcode.core.api.gitHubUrl
import android.graphics.Bitmap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Follows the stored Codex fast-mode choice, and the stored provider, model and agent (the account's
 * model, the agent picked on the settings pages): a stored choice the chat does not hold yet becomes
 * its run config, the model's details kept while the model stays.
 */
internal class SettingsObserverJob(
    private val vm: ChatSessionViewModel,
    private val repository: AppSettingsRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch {
            repository.settings.map { Triple(it.providerId, it.modelId, it.agentId) }.distinctUntilChanged().collect { (providerId, modelId, agent) ->
                val state = vm._state.value
                val sameModel = providerId == state.providerId && modelId == state.modelId
                if (!sameModel) {
                    vm.applyRunConfig(providerId, modelId, agent, 0L, null, false, null)
                } else if (agent != state.modelName) {
                    vm.applyRunConfig(providerId, modelId, agent, vm.contextLimit, vm.fastModeTier, vm.fastModeDefault, state.modelLabel)
                }
            }
        }
        repository.settings.map { it.codexFastMode }.distinctUntilChanged().collect { fastMode ->
            vm.codexFastMode = fastMode
            vm.updateFastModeState()
        }
    }
}

/** Keeps the send behaviour ("queue" or "interrupt") in step with the stored setting. */
internal class SettingsSyncJob(
    private val vm: ChatSessionViewModel,
    private val repository: AppSettingsRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.settings.map { it.sendBehavior }.distinctUntilChanged().collect { vm._sendBehavior.value = it }
    }
}

/** Sends every prompt text that arrives from outside the composer. */
internal class PromptFlowCollector(
    private val flow: Flow<*>,
    private val vm: ChatSessionViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flow.collect { if (it is String) vm.sendMessage(it, null, null, false) }
    }
}

/** Adds permission and question requests that arrive from outside to the open session's lists. */
internal class RequestFlowCollector(
    private val flow: Flow<*>,
    private val vm: ChatSessionViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flow.collect { request ->
            when (request) {
                is PermissionRequest -> vm.addPermissionRequest(request)
                is QuestionRequest -> vm.addQuestionRequest(request)
            }
        }
    }
}

/** Connects the runtime; a failure is shown and, when transient, retried. */
internal class RuntimeStartupJob(private val vm: ChatSessionViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val runtime = vm.client ?: return
        runCatchingCancellable { runtime.connect() }.onFailure { vm.handleError(it) }
    }
}

/** Loads the runtime's commands and skills, which decide what a leading "/" sends as a command. */
internal class RuntimeInfoJob(private val vm: ChatSessionViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val runtime = vm.client ?: return
        val commands = runCatchingCancellable { runtime.commands() }
        val skills = runCatchingCancellable { runtime.skills() }
        vm._state.update {
            it.copy(commands = commands.getOrDefault(it.commands), skills = skills.getOrDefault(it.skills))
        }
        vm.hasLoadedCommands = commands.isSuccess
    }
}

/** Every 30 s, starts a stuck-run check when the run has been quiet too long. */
internal class ConnectionWatchJob(private val vm: ChatSessionViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            delay(30_000L)
            vm.throttledRefresh()
        }
    }
}

/** The connection monitor's check: an unhealthy runtime schedules a reconnect. */
internal class ConnectionRecoveryHandler(private val vm: ChatSessionViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        val runtime = vm.client ?: return
        val healthy = runCatchingCancellable { runtime.health().healthy }.getOrDefault(false)
        if (!healthy) vm.scheduleRetry(5000L) else vm.throttledRefresh()
    }
}

/** Checks the runtime once at start and marks the (new) session ready, which sends what was typed meanwhile. */
internal class SessionBootstrapJob(private val vm: ChatSessionViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val runtime = vm.client ?: return
        val health = runCatchingCancellable { runtime.health() }
        health.exceptionOrNull()?.let {
            vm.handleError(it)
            return
        }
        vm.refreshActiveSession(runtime)
    }
}

/** Runs one stuck-run diagnosis and then allows the next one. */
internal class StuckRunCheckJob(
    private val vm: ChatSessionViewModel,
    private val runtime: AgentRuntime,
    private val sessionId: String,
    private val elapsed: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            vm.diagnoseStuckRun(runtime, sessionId, elapsed)
        } finally {
            vm.isDiagnosing = false
        }
    }
}

/**
 * After [delayMs], checks the runtime and reloads the open session; while either fails it
 * schedules itself again.
 */
internal class ReconnectJob(
    private val delayMs: Long,
    private val vm: ChatSessionViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(delayMs)
        vm.isReconnectScheduled = false
        val runtime = vm.client ?: return
        val healthy = runCatchingCancellable { runtime.health().healthy }.getOrDefault(false)
        if (!healthy || !vm.refreshActiveSession(runtime)) vm.scheduleRetry(delayMs)
    }
}

/** After a run, replaces the streamed bubbles with the session's stored history. */
internal class IdleReconcileJob(
    private val runtime: AgentRuntime,
    private val sessionId: String,
    private val vm: ChatSessionViewModel,
    private val streamedIds: Set<String>,
    private val queuedTexts: Set<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val history = runCatchingCancellable { runtime.messages(sessionId) }.getOrNull() ?: return
        vm.applyHistory(sessionId, history, streamedIds, queuedTexts)
    }
}

/**
 * Loads what the session itself stores: its title and directory, and, except on Codex, its
 * parent session.
 */
internal class SessionSettingsLoadJob(
    private val vm: ChatSessionViewModel,
    private val runtime: AgentRuntime,
    private val sessionId: String,
    private val isCodex: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val session = runCatchingCancellable { runtime.session(sessionId) }.getOrNull() ?: return
        vm._state.update {
            if (it.activeSessionId != sessionId) return@update it
            it.copy(
                sessionTitle = it.sessionTitle.ifBlank { session.title },
                sessionDirectory = it.sessionDirectory ?: session.directory?.takeIf { d -> d.isNotBlank() },
            )
        }
        // A session with a parent is a subagent's, which is shown read-only.
        if (!isCodex) SessionTitleLoader(vm, runtime, sessionId, true).run(scope)
    }
}

/**
 * Finds the pull requests of the branch the opened (or just created) session's folder is on, in
 * the GitHub repository its git remote names: the chat holds them (less those dismissed) and the
 * status cache tracks them for the session, whose status the drawer shows.
 */
internal class PullRequestLookupJob(
    private val vm: ChatSessionViewModel,
    private val runtime: AgentRuntime,
    private val sessionId: String,
    private val directory: String?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val cache = vm.pullRequestStatusCache ?: return
        val refs = runCatchingCancellable {
            val dir = directory ?: runtime.session(sessionId).directory?.takeIf { it.isNotBlank() } ?: return
            val head = runtime.readFile(".git/HEAD", dir).content.trim()
            if (!head.startsWith("ref: refs/heads/")) return
            val branch = head.removePrefix("ref: refs/heads/")
            val remote = runtime.readFile(".git/config", dir).content.lineSequence().map { it.trim() }
                .firstOrNull { it.startsWith("url") }?.substringAfter('=')?.trim() ?: return
            if ("github.com" !in remote && !remote.startsWith(gitHubUrl("https://github.com"))) return
            val (owner, repo) = remote.removeSuffix(".git").split('/', ':').takeLast(2)
            cache.client.pullRequestsOf(owner, repo, branch)
        }.getOrNull() ?: return
        if (vm._state.value.activeSessionId == sessionId) vm.pullRequests.value = refs.filterNot { it.key in vm._dismissedPullRequestRefs }
        cache.trackSession(sessionId, refs)
    }
}

/** Loads the opened session's history; then the session is ready and its pending messages go out. */
internal class SessionHistoryLoadJob(
    private val runtime: AgentRuntime,
    private val sessionId: String,
    private val vm: ChatSessionViewModel,
    private val readOnly: Boolean,
    private val queuedTexts: Set<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = runCatchingCancellable { runtime.messages(sessionId) }
        if (vm._state.value.activeSessionId != sessionId) return
        val history = result.getOrElse {
            vm._state.update { state -> state.copy(isLoadingMessages = false) }
            vm.handleError(it)
            return
        }
        vm.applyHistory(sessionId, history, emptySet(), queuedTexts)
        vm._state.update { it.copy(isLoadingMessages = false, isSessionReady = true) }
        if (!readOnly) vm.clearQueuedSession()
    }
}

/** Runs a slash command in the open session, creating the session first when there is none. */
internal class CommandSendJob(
    private val vm: ChatSessionViewModel,
    private val runtime: AgentRuntime,
    private val generation: Long,
    private val wasRunning: Boolean,
    private val name: String,
    private val arguments: String,
    private val knownMessageIds: Set<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.sendToRuntime(runtime, generation, wasRunning, knownMessageIds) { sessionId ->
            val args = if (arguments.isNotEmpty()) listOf(name, arguments) else listOf(name)
            runtime.runCommand(sessionId, args, vm._state.value.modelName)
        }
    }
}

/**
 * Sends a prompt with its inline files to the open session, creating the session first when there
 * is none. The composer's attachments are cleared, since this prompt now carries them.
 */
internal class PromptSendJob(
    private val vm: ChatSessionViewModel,
    private val runtime: AgentRuntime,
    private val generation: Long,
    private val wasRunning: Boolean,
    private val prompt: String,
    private val files: List<PromptAttachment>,
    private val imagePreviews: Map<String, Bitmap>,
    private val knownMessageIds: Set<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm._state.update { it.copy(pendingAttachments = emptyList(), attachmentPreviews = emptyList()) }
        vm.sendToRuntime(runtime, generation, wasRunning, knownMessageIds) { sessionId ->
            val state = vm._state.value
            runtime.prompt(
                sessionId,
                PromptRequest(
                    text = prompt,
                    providerId = state.providerId,
                    modelId = state.modelId,
                    agent = state.modelName,
                    attachments = files,
                    variant = state.selectedVariant,
                ),
            )
            // The bubble of this prompt shows the previews of its images, by file name.
            if (imagePreviews.isNotEmpty()) {
                vm._state.update { current ->
                    current.copy(messages = current.messages.map { message ->
                        if (!message.isUser || message.id in knownMessageIds) return@map message
                        val previews = message.attachments.mapNotNull { imagePreviews[it.filename] }
                        if (previews.isEmpty()) message else message.copy(attachmentPreviews = previews)
                    })
                }
            }
        }
    }
}

/** Fetches whether the session's last reply is still being written and marks the run accordingly. */
internal class SessionStatusRefreshJob(
    private val vm: ChatSessionViewModel,
    private val sessionId: String,
    private val runtime: AgentRuntime,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val history = runCatchingCancellable { runtime.messages(sessionId) }.getOrNull() ?: return
        val current = vm._state.value
        if (current.activeSessionId != sessionId) return
        val last = history.lastOrNull()?.info
        val running = last != null && last.role != "user" && last.time.completed == null && last.error == null
        vm._state.update { it.copy(lastStatus = if (running) "busy" else "idle") }
        if (running && !current.isRunning) {
            vm._state.update { it.copy(isRunning = true, isAwaitingResponse = false) }
            vm.recordActivity()
        }
    }
}

/** Loads the files the session changed, on runtimes that can tell. */
internal class SessionDiffRefreshJob(
    private val vm: ChatSessionViewModel,
    private val sessionId: String,
    private val runtime: AgentRuntime,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!runtime.capabilities.supportsSessionDiff) return
        val directory = vm._state.value.sessionDirectory
        val diff = runCatchingCancellable { runtime.sessionDiff(sessionId, directory, null) }.getOrNull() ?: return
        vm._state.update { if (it.activeSessionId == sessionId) it.copy(sessionDiff = diff) else it }
    }
}

/**
 * Follows the runtime's live events for as long as the view model lives. When the stream is
 * reconnected, the open session is reloaded, since events may have been missed meanwhile.
 */
internal class EventStreamJob(private val vm: ChatSessionViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val runtime = vm.client ?: return
        var connected = false
        while (true) {
            val closed = runCatchingCancellable {
                runtime.events().collect { event ->
                    if (event == OpenCodeEvent.ServerConnected) {
                        vm.streamDisconnectReason = null
                        if (connected) scope.launch { vm.refreshActiveSession(runtime) }
                        connected = true
                    } else {
                        vm.applyEvent(event)
                    }
                }
            }
            vm.streamDisconnectReason = closed.fold({ "Event stream closed" }, { errorText(it, "Event stream closed") })
            delay(5000L)
        }
    }
}

/** Stops the open session's run. */
internal class AbortRunJob(
    private val vm: ChatSessionViewModel,
    private val sessionId: String,
    private val runtime: AgentRuntime,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.abortRun(sessionId, runtime)
        // abortRun ignores the session's coming idle event only once the abort succeeded; the run
        // is then over here.
        if (sessionId in vm.ignoredSessionIds && vm._state.value.activeSessionId == sessionId) {
            vm._state.update { it.copy(isRunning = false, isAwaitingResponse = false, stuckDiagnosis = null) }
        }
    }
}

/** Applies one live event of the runtime to the open session. */
internal fun ChatSessionViewModel.applyEvent(event: OpenCodeEvent) {
    val active = _state.value.activeSessionId
    when (event) {
        is OpenCodeEvent.SessionUpdated ->
            if (event.session.id == active && event.session.title.isNotBlank()) {
                _state.update { it.copy(sessionTitle = event.session.title) }
            }
        is OpenCodeEvent.SessionStatusChanged -> {
            onRunStateChanged(event.sessionId, event.status)
            if (event.sessionId != active) return
            _state.update { it.copy(lastStatus = event.status) }
            recordActivity()
            if (event.status == "idle" && _state.value.isRunning) onSessionCompleted(event.sessionId)
        }
        is OpenCodeEvent.SessionIdle ->
            if (event.sessionId == active && _state.value.isRunning) onSessionCompleted(event.sessionId)
        is OpenCodeEvent.SessionError ->
            if (event.sessionId == active && !event.isAbort && event.message != null) {
                _state.update { it.copy(errorMessage = event.message) }
            }
        is OpenCodeEvent.MessageUpdated -> {
            messageRoles[event.info.id] = event.info.role
            if (event.info.sessionId == active) recordActivity()
        }
        is OpenCodeEvent.MessagePartUpdated -> {
            val part = event.part
            val messageId = part.messageId ?: return
            if (part.sessionId != active) return
            part.id?.let { seenPartIds.add(it) }
            part.callId?.let { seenToolCallIds.add(it) }
            streamPart(messageId, part)
        }
        is OpenCodeEvent.MessagePartDelta -> {
            if (event.sessionId != active || event.field != "text") return
            val parts = partsOf(event.messageId)
            val part = parts[event.partId]
                ?: OpenCodePart(id = event.partId, sessionId = event.sessionId, messageId = event.messageId, type = "text")
            streamPart(event.messageId, part.copy(text = part.text.orEmpty() + event.delta))
        }
        is OpenCodeEvent.PermissionAsked -> addPermissionRequest(event.request)
        is OpenCodeEvent.PermissionReplied ->
            _state.update { state ->
                state.copy(pendingPermissions = state.pendingPermissions.filterNot { it.id == event.requestId })
            }
        is OpenCodeEvent.QuestionAsked -> addQuestionRequest(event.request)
        else -> Unit
    }
}

@Suppress("UNCHECKED_CAST")
private fun ChatSessionViewModel.partsOf(messageId: String): LinkedHashMap<String, OpenCodePart> =
    streamedMessages.getOrPut(messageId) { LinkedHashMap<String, OpenCodePart>() } as LinkedHashMap<String, OpenCodePart>

/** Stores a streamed part and shows its message with every part streamed so far. */
private fun ChatSessionViewModel.streamPart(messageId: String, part: OpenCodePart) {
    val parts = partsOf(messageId)
    parts[part.id ?: "$messageId-${parts.size}"] = part
    val uiParts = parts.values.mapNotNull { toUiPart(it, messageId) }
    if (messageRoles[messageId] == "user") {
        // A user message is shown only by the bubble that sent it, which takes the server's id.
        val text = uiParts.filterIsInstance<UiPart.TextPart>().joinToString("") { it.text }
        if (_state.value.messages.none { it.id == messageId || (it.isUser && it.text == text) }) return
    } else {
        lastStreamedMessageId = messageId
        recordActivity()
        // A reply with nothing to show yet (a tool call, a step) gets no bubble.
        if (uiParts.isEmpty() && _state.value.messages.none { it.id == messageId }) return
    }
    updateMessageParts(messageId, uiParts)
}

internal fun ChatSessionViewModel.addPermissionRequest(request: PermissionRequest) {
    _state.update { state ->
        if (request.sessionId != state.activeSessionId || state.pendingPermissions.any { it.id == request.id }) state
        else state.copy(pendingPermissions = state.pendingPermissions + request)
    }
}

internal fun ChatSessionViewModel.addQuestionRequest(request: QuestionRequest) {
    _state.update { state ->
        if (request.sessionId != state.activeSessionId || state.pendingQuestions.any { it.request.id == request.id }) state
        else state.copy(pendingQuestions = state.pendingQuestions + QuestionEntry(request))
    }
}

/** Shows a loaded history of [sessionId], if it is still the open session, with its usage. */
internal fun ChatSessionViewModel.applyHistory(
    sessionId: String,
    history: List<OpenCodeMessage>,
    streamedIds: Set<String>,
    queuedTexts: Set<String>,
) {
    _state.update { current ->
        if (current.activeSessionId != sessionId) return@update current
        val loaded = history.mapNotNull { toChatMessage(it) }
        current.copy(
            messages = app.messages.mergeMessages(loaded, current.messages, streamedIds, queuedTexts),
            sessionUsage = usageOf(history),
        )
    }
}

private fun usageOf(history: List<OpenCodeMessage>): SessionUsage? {
    val replies = history.filter { it.info.role != "user" && it.info.tokens != null }
    if (replies.isEmpty()) return null
    return SessionUsage(
        inputTokens = replies.sumOf { it.info.tokens!!.input },
        outputTokens = replies.sumOf { it.info.tokens!!.output },
        cacheReadTokens = replies.sumOf { it.info.tokens!!.cache?.read ?: 0L },
        cacheWriteTokens = replies.sumOf { it.info.tokens!!.cache?.write ?: 0L },
        cost = replies.sumOf { it.info.cost ?: 0.0 },
    )
}

/**
 * The common part of a prompt or command send: the session (created when none is open), an
 * interrupting send's abort of the running turn, the session's idle events counting again (a
 * stopped session's were ignored), the call itself, and on a runtime that does not
 * stream, waiting for the reply. A failure ends the run and is shown, unless the chat moved on.
 */
private suspend fun ChatSessionViewModel.sendToRuntime(
    runtime: AgentRuntime,
    generation: Long,
    wasRunning: Boolean,
    knownMessageIds: Set<String>,
    send: suspend (String) -> Unit,
) {
    runCatchingCancellable {
        val sessionId = _state.value.activeSessionId ?: createSession(runtime, generation) ?: return
        if (wasRunning && !runtime.capabilities.queuesPromptsWhileRunning) {
            abortRun(sessionId, runtime)
        }
        unignoreSession(sessionId)
        send(sessionId)
        if (!runtime.capabilities.streaming) {
            while (_state.value.activeSessionId == sessionId) {
                val history = runtime.messages(sessionId)
                if (isLastReplyComplete(history, knownMessageIds)) {
                    applyHistory(sessionId, history, emptySet(), queuedIdsFor(sessionId))
                    onSessionCompleted(sessionId)
                    break
                }
                delay(1000L)
            }
        }
    }.onFailure { e ->
        if (_state.value.loadGeneration == generation) {
            _state.update { it.copy(isRunning = false, isAwaitingResponse = false) }
            handleError(e)
        }
    }
}

/**
 * Creates the session the first message goes to and opens it in place. Messages queued while no
 * session was open move to it. Returns null when the chat was switched meanwhile.
 */
private suspend fun ChatSessionViewModel.createSession(runtime: AgentRuntime, generation: Long): String? {
    val session = runtime.createSession(null, _state.value.workingDirectory)
    if (_state.value.loadGeneration != generation) return null
    _state.update {
        it.copy(
            activeSessionId = session.id,
            sessionTitle = session.title,
            sessionDirectory = session.directory?.takeIf { d -> d.isNotBlank() } ?: it.workingDirectory,
        )
    }
    _pendingMessages.update { queue -> queue.map { if (it.sessionId == null) it.copy(sessionId = session.id) else it } }
    updateQueue { queue -> queue.map { if (it.sessionId == null) it.copy(sessionId = session.id) else it } }
    applyPendingSystemPrompt(session.id, generation)
    viewModelScope.launch(block = PullRequestLookupJob(this, runtime, session.id, _state.value.sessionDirectory))
    return session.id
}

internal inline fun <T> runCatchingCancellable(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
