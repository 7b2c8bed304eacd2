/*
 * Runs one of many receiver actions through a single-argument callback, with the action chosen by
 * an integer kind fixed at construction. Each call casts the argument and the receiver to the
 * types its branch expects, so a mismatched pair fails with ClassCastException. It then updates a
 * state flow, writes a preference, cancels an alarm or notification, or launches a coroutine task
 * in the receiver's view-model scope. Most branches return Unit, but kind 7 returns an event
 * description and kind 28 returns a parsed actions file or null. The companion object supplies the
 * owner class, name and signature that the function-reference superclass records for a kind.
 */
package app.ui2

import android.app.PendingIntent
import androidx.lifecycle.viewModelScope
import app.account.state.AccountStateUpdate
import app.account.state.FormViewModel
import app.backend.RemoteBackend
import com.dalvaro.andcode.data.schedule.Schedule
import app.opencode.actions.BulkActionStep
import app.opencode.actions.SessionAction
import app.opencode.actions.SessionListViewModel
import app.permission.NotificationHelper
import app.schedule.AlarmScheduler
import app.schedule.TtsStateHolder
import app.search.AutoRefreshTask
import app.search.SearchViewModel
import app.settings.AppSettingsRepository
import app.settings2.ProviderSettingsViewModel
import app.sync.SyncProgress
import app.ui.common.SelectedSystemPrompt
import app.ui.common.answerQuestion
import com.dalvaro.andcode.feature.actions.ActionKind
import com.dalvaro.andcode.feature.actions.ActionRunJob
import com.dalvaro.andcode.feature.actions.ActionsFile
import com.dalvaro.andcode.feature.actions.ChatActionsViewModel
import com.dalvaro.andcode.feature.actions.FileActions
import com.dalvaro.andcode.feature.actions.ProjectAction
import com.dalvaro.andcode.feature.chat.CancelQuestionTask
import com.dalvaro.andcode.feature.chat.ChatPart
import app.chat.ChatSessionViewModel
import com.dalvaro.andcode.feature.chat.LoadPatchDiffTask
import com.dalvaro.andcode.feature.chat.PatchDiffLoading
import com.dalvaro.andcode.feature.chat.PatchDiffUnavailable
import com.dalvaro.andcode.feature.chat.SubmitQuestionTask
import java.io.File
import java.nio.file.Files
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Bound one-argument function reference; [kind] selects the referenced member of the receiver. */
class ActionFunctionAdapter : FunctionReferenceImpl, Function1<Any?, Any?> {
    /**
     * Selects the branch in invoke. It is set once by either constructor and never changes, so an
     * instance always performs the same action.
     */
    val kind: Int

    /**
     * Takes every piece of reference metadata explicitly. Only kind is kept here; the rest goes to
     * the superclass unchanged.
     */
    constructor(
        arity: Int,
        receiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int,
        kind: Int,
    ) : super(arity, receiver, owner, name, signature, flags) {
        this.kind = kind
    }

    /**
     * Fixes arity at 1 and flags at 0, and derives owner, name and signature from kind through the
     * companion lookups. Kinds without their own entry get the defaults ProviderSettingsViewModel
     * and selectAgent.
     */
    constructor(kind: Int, receiver: Any?) : super(1, receiver, ownerOf(kind), nameOf(kind), signatureOf(kind), 0) {
        this.kind = kind
    }

    /**
     * The first 29 kinds (0 through 28) each have a branch. Any other value falls to the final
     * branch, which stores the analytics preference.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val query = p1 as String
                val vm = receiver as SearchViewModel
                // Does nothing when the query is unchanged, so the current results are not cleared
                // and no reload runs. A changed query wipes the results and counts. isSearching
                // becomes true only for non-blank text, so clearing the field shows no spinner.
                if (query != vm._stateFlow.value.query) {
                    vm._stateFlow.update { state ->
                        state.copy(
                            query = query,
                            results = emptyList(),
                            renderableCount = 0,
                            totalResults = 0,
                            isSearching = !query.isBlank()
                        )
                    }
                    // Runs only after the state already holds the new query, so the reload
                    // searches with the new text.
                    vm.reload(false)
                }
                return kotlin.Unit
            }

            1 -> {
                val enabled = p1 as Boolean
                val vm = receiver as SearchViewModel
                if (enabled != vm._stateFlow.value.autoRefresh) {
                    // The old job is cancelled before it is replaced, so at most one auto-refresh
                    // loop runs per view model.
                    vm.autoRefreshJob?.cancel()
                    vm.autoRefreshJob = if (enabled) {
                        // The loop starts at once (a LAZY start left it never started). Disabling
                        // stores null instead.
                        vm.viewModelScope.launch(block = AutoRefreshTask(vm, null))
                    } else null
                    vm._stateFlow.update { state ->
                        state.copy(autoRefresh = enabled)
                    }
                    // Runs after autoRefresh is written, so the reload sees the new setting.
                    vm.reload(true)
                }
                return kotlin.Unit
            }

            2 -> {
                val section = p1 as String
                val vm = receiver as FormViewModel
                // Kinds 2, 3 and 4 send the same update for a section title and differ only in the
                // kind value passed: 2, 0 and 1.
                vm.update(
                    AccountStateUpdate(
                        value = section,
                        kind = 2
                    )
                )
                return kotlin.Unit
            }

            3 -> {
                val section = p1 as String
                val vm = receiver as FormViewModel
                vm.update(
                    AccountStateUpdate(
                        value = section,
                        kind = 0
                    )
                )
                return kotlin.Unit
            }

            4 -> {
                val section = p1 as String
                val vm = receiver as FormViewModel
                vm.update(
                    AccountStateUpdate(
                        value = section,
                        kind = 1
                    )
                )
                return kotlin.Unit
            }

            5 -> {
                val ids = p1 as Collection<*>
                val vm = receiver as SessionListViewModel
                // Kinds 5 and 6 pass the same id collection to runBulkAction with matching steps
                // that differ only in the last argument, 1 for RESTORE and 0 for DELETE.
                vm.runBulkAction(SessionAction.RESTORE, ids, BulkActionStep(3, null, 1))
                return kotlin.Unit
            }

            6 -> {
                val ids = p1 as Collection<*>
                val vm = receiver as SessionListViewModel
                vm.runBulkAction(SessionAction.DELETE, ids, BulkActionStep(3, null, 0))
                return kotlin.Unit
            }

            7 -> {
                val key = p1 as Schedule
                val alarmScheduler = receiver as AlarmScheduler
                // This is one of the few branches that returns a value instead of Unit: the
                // schedule's next fire time (ScheduleAlarms.nextFireAt, as the reference names it).
                return alarmScheduler.nextFireAt(key)
            }

            8 -> {
                val activeKey = p1 as String
                val holder = receiver as TtsStateHolder
                // The key is removed from the store first. Then the alarm is cancelled with a
                // PendingIntent whose request code is the key's hashCode (a disabled schedule has
                // none, so there is nothing to cancel). Then the scheduler forgets the key and
                // persists, so the saved state no longer holds it.
                holder.store.remove(activeKey)
                val scheduler = holder.scheduler
                val intent: PendingIntent? = scheduler.pendingIntentFor(activeKey, activeKey.hashCode(), 0, true)
                intent?.let { scheduler.alarmManager.cancel(it) }
                scheduler.forget(activeKey)
                scheduler.persist()
                return kotlin.Unit
            }

            9 -> {
                val sectionKey = p1 as String
                val vm = receiver as ProviderSettingsViewModel
                // Delegates entirely to the settings object; any persistence happens there.
                vm.settings.setAgentId(sectionKey)
                return kotlin.Unit
            }

            10 -> {
                val mode = p1 as String?
                val vm = receiver as ChatSessionViewModel
                // A null mode is stored as is and clears the selected variant.
                vm._state.update { state ->
                    state.copy(selectedVariant = mode)
                }
                return kotlin.Unit
            }

            11 -> {
                val enabled = p1 as Boolean?
                val vm = receiver as ChatSessionViewModel
                // The field is assigned before the callback and updateFastModeState run, so both
                // come after the new value is in place. Null is passed through unchanged.
                vm.codexFastMode = enabled
                vm.onCodexFastModeChanged.invoke(enabled)
                vm.updateFastModeState()
                return kotlin.Unit
            }

            12 -> {
                // The argument may be any Number and is truncated with toInt.
                val index = (p1 as Number).toInt()
                val vm = receiver as ChatSessionViewModel
                vm._state.update { state ->
                    // The previews line up with all attachments, so the preview at the same index
                    // goes with the attachment. An out-of-range index matches nothing, so both
                    // lists stay unchanged.
                    state.copy(
                        pendingAttachments = state.pendingAttachments.filterIndexed { i, _ -> i != index },
                        attachmentPreviews = state.attachmentPreviews.filterIndexed { i, _ -> i != index }
                    )
                }
                return kotlin.Unit
            }

            13 -> {
                val questionId = p1 as String
                val vm = receiver as ChatSessionViewModel
                // Without a backend, or without a question entry with this id, the call returns
                // silently and changes no state.
                val backend = vm.backend ?: return kotlin.Unit
                val failedEntry =
                    vm._stateFlow.value.questions.firstOrNull { it.request.id == questionId }
                        ?: return kotlin.Unit
                val request = failedEntry.request
                // Builds one answer list per question, in question order. A question with no
                // recorded selections uses an empty list.
                val answerLists = request.questions.indices.map { idx ->
                    val question = request.questions[idx]
                    answerQuestion(
                        question = question,
                        selectedLabels = failedEntry.selections.getOrElse(idx) { emptyList() },
                        isMultiSelection = question.multiple
                    )
                }
                // If any question has no answer, the entry shows the error and no request is sent.
                // Only the entry with this id is changed.
                if (answerLists.any { it.isEmpty() }) {
                    vm._stateFlow.update {
                        it.copy(
                            questions = it.questions.map { entry ->
                                if (entry.request.id == questionId) entry.copy(error = "Answer required") else entry
                            }
                        )
                    }
                    return kotlin.Unit
                }
                // The entry is marked pressed and its old error is cleared before the task
                // launches, so the UI reflects the submission at once.
                vm._stateFlow.update {
                    it.copy(
                        questions = it.questions.map { entry ->
                            if (entry.request.id == questionId) entry.copy(pressed = true, error = null) else entry
                        }
                    )
                }
                // The task gets the backend, the answers and the entry as it was before this
                // update.
                vm.viewModelScope.launch(
                    block = SubmitQuestionTask(backend, questionId, answerLists, vm, failedEntry, null)
                )
                return kotlin.Unit
            }

            14 -> {
                val questionId = p1 as String
                val vm = receiver as ChatSessionViewModel
                // The entry is captured before it is removed, because the cancel task receives it
                // after it has left the state.
                val entry =
                    vm._stateFlow.value.questions.firstOrNull { it.request.id == questionId }
                        ?: return kotlin.Unit
                // The question is removed locally first. With no backend it is only removed, and
                // no cancel request is made.
                vm._stateFlow.update { state ->
                    state.copy(
                        questions = state.questions.filterNot { it.request.id == questionId }
                    )
                }
                vm.backend?.let { backend ->
                    vm.viewModelScope.launch(
                        block = CancelQuestionTask(backend, questionId, vm, entry, null)
                    )
                }
                return kotlin.Unit
            }

            15 -> {
                val questionId = p1 as String
                val vm = receiver as ChatSessionViewModel
                // The id is recorded as dismissed and removed from view, with no backend call,
                // unlike kind 14.
                vm.dismissedQuestionIds.add(questionId)
                vm._stateFlow.update { state ->
                    state.copy(
                        questions = state.questions.filterNot { it.request.id == questionId }
                    )
                }
                return kotlin.Unit
            }

            16 -> {
                val messageId = p1 as String
                val vm = receiver as ChatSessionViewModel
                // Only sets the id to scroll to. Nothing here clears it afterwards.
                vm._stateFlow.update { state ->
                    state.copy(
                        scrollToMessageId = messageId
                    )
                }
                return kotlin.Unit
            }

            17 -> {
                val key = p1 as String
                val vm = receiver as ChatSessionViewModel
                // The key is recorded as dismissed, and the pull request with that key is filtered
                // out of the current list.
                vm._dismissedPullRequestRefs.add(key)
                val pullRequests = vm.pullRequests
                pullRequests.value = pullRequests.value.filterNot { ref -> ref.key == key }
                return kotlin.Unit
            }

            18 -> {
                val enabled = p1 as Boolean
                val repo = (receiver as ProviderSettingsViewModel).settings
                // apply writes the preference in the background. The state flow is updated right
                // after, so observers do not wait for the disk write.
                repo.prefs.prefs.edit().putBoolean("auto_accept_permissions", enabled).apply()
                repo.state.update {
                    it.copy(autoAcceptPermissions = enabled)
                }
                return kotlin.Unit
            }

            19 -> {
                val localId = p1 as String
                val vm = receiver as ChatSessionViewModel
                // A local id that is not in the queue leaves everything untouched.
                val entry =
                    vm._queuedMessages.value.firstOrNull { it.id == localId } ?: return kotlin.Unit
                // The entry with the local id leaves the queue.
                vm.updateQueue { queue -> queue.filterNot { it.id == localId } }
                val optId = entry.messageId
                // Only entries that have a bubble id also remove the matching optimistic bubble.
                if (optId != null) {
                    vm._state.update { state ->
                        state.copy(
                            messages = state.messages.filterNot { it.id == optId }
                        )
                    }
                }
                return kotlin.Unit
            }

            20 -> {
                val text = p1 as String?
                val vm = receiver as ChatSessionViewModel
                // A null text is passed straight through.
                vm.selectWorkspace(text)
                return kotlin.Unit
            }

            21 -> {
                val action = p1 as ProjectAction
                val vm = receiver as ChatActionsViewModel
                // Nothing launches in three cases: there is no directory, the last run's status is
                // ActionKind.Dummy, or another action is already running.
                val dir = vm.uiState.value.directory
                    ?: return kotlin.Unit
                if (vm.uiState.value.lastRun?.status == ActionKind.Dummy) return kotlin.Unit
                if (vm.uiState.value.runningAction != null) return kotlin.Unit
                vm.viewModelScope.launch(
                    block = ActionRunJob(action, vm, dir, null)
                )
                return kotlin.Unit
            }

            22 -> {
                val input = p1 as ChatPart.Patch
                val vm = receiver as ChatSessionViewModel
                val text = input.id
                val refs = input.files
                // The loading state is shown first, whatever happens next.
                vm._stateFlow.update {
                    it.copy(patchDiff = PatchDiffLoading(text, refs))
                }
                val agent = vm.backend
                // Only a RemoteBackend that reports supportsSessionDiff can load a diff. Every
                // other backend, including null, ends at PatchDiffUnavailable straight away.
                if (agent is RemoteBackend && agent.capabilities.supportsSessionDiff) {
                    val sid = vm._stateFlow.value.sessionId
                    // A backend that supports diffs still cannot load one without a session, so
                    // this case also ends unavailable.
                    if (sid == null) {
                        vm._stateFlow.update {
                            it.copy(
                                patchDiff = PatchDiffUnavailable(
                                    text,
                                    refs
                                )
                            )
                        }
                    } else {
                        val msgId = vm._stateFlow.value.activeMessageId
                        vm.viewModelScope.launch(
                            block = LoadPatchDiffTask(vm, agent, sid, msgId, input, null)
                        )
                    }
                } else {
                    vm._stateFlow.update {
                        it.copy(
                            patchDiff = PatchDiffUnavailable(
                                text,
                                refs
                            )
                        )
                    }
                }
                return kotlin.Unit
            }

            23 -> {
                val text = p1 as String?
                val vm = receiver as ChatSessionViewModel
                val sessionId = vm._state.value.activeSessionId
                // Before a session exists, the choice is kept as the pending system prompt in the
                // state. Once a session exists, it is forwarded with that session's id.
                if (sessionId == null) {
                    vm._state.update {
                        it.copy(pendingSystemPrompt = text?.let { prompt -> SelectedSystemPrompt(prompt) })
                    }
                } else if (text != null) {
                    vm.onApplySystemPrompt.invoke(sessionId, text)
                }
                return kotlin.Unit
            }

            24 -> {
                val directory = p1 as String
                val progress = receiver as SyncProgress
                // The whole action is delegated; this branch only casts the argument and the
                // receiver.
                progress.selectDirectory(directory)
                return kotlin.Unit
            }

            25 -> {
                val key = p1 as String
                val helper = receiver as NotificationHelper
                // Notification ids for these keys live in a fixed range above 3,000,000.
                val notificationId = (key.hashCode() and 0xfffff) + 3000000
                // Masking with 0xfffff keeps 20 bits, 0 to 1048575, so ids run from 3000000 to
                // 4048575. A negative hashCode still lands in range, and two keys can share an id.
                helper.notifications.manager.cancel(null, notificationId)
                return kotlin.Unit
            }

            26 -> {
                val accepted = p1 as Boolean?
                val settings = receiver as AppSettingsRepository
                // The nullable value is passed to setCodexFastMode as is.
                settings.setCodexFastMode(accepted)
                return kotlin.Unit
            }

            27 -> {
                val key = p1 as String
                val manager = receiver as NotificationHelper
                // Unlike kind 25, this branch leaves the notification id to the helper's dismiss
                // method.
                manager.dismiss(key)
                return kotlin.Unit
            }

            28 -> {
                val directory = p1 as String
                val fileActions = receiver as FileActions
                // Any exception, such as a read failure or ActionsFile rejecting the text, becomes
                // null through getOrNull.
                return runCatching {
                    // runCatching is inline, so this return and the next one leave invoke directly
                    // with null.
                    val actionsDir = fileActions.resolveRoot(directory) ?: return null
                    val actionsFile = File(actionsDir, ".and-code/actions.json")
                    // Returns null when the path is a symbolic link, is not a regular file, or is
                    // larger than 262144 bytes (256 KiB). The whole text is read only after these
                    // checks pass.
                    if (Files.isSymbolicLink(actionsFile.toPath()) || !actionsFile.isFile || actionsFile.length() > 262144L) {
                        return null
                    }
                    // The file is read with readText's default charset, UTF-8.
                    ActionsFile(actionsFile.readText())
                }.getOrNull()
            }

            else -> {
                // Reached for every kind outside 0 to 28. It mirrors kind 18 but uses the
                // analytics_enabled key and the analyticsEnabled field.
                val enabled = p1 as Boolean
                val repo = receiver as AppSettingsRepository
                // Like kind 18, this writes the preference with apply and then updates the state
                // flow right away.
                repo.prefs.prefs.edit().putBoolean("analytics_enabled", enabled).apply()
                repo.state.update {
                    it.copy(analyticsEnabled = enabled)
                }
                return kotlin.Unit
            }
        }
    }

    private companion object {
        /**
         * Only kinds 10 through 23 have their own entries. All other kinds, including 0 through 9
         * and 24 through 28, report ProviderSettingsViewModel.
         */
        fun ownerOf(kind: Int): Class<*> = when (kind) {
            18 -> ProviderSettingsViewModel::class.java
            21 -> ChatActionsViewModel::class.java
            10, 11, 12, 13, 14, 15, 16, 17, 19, 20, 22, 23 -> ChatSessionViewModel::class.java
            else -> ProviderSettingsViewModel::class.java
        }

        /**
         * Gives the member name recorded for a kind. Kinds without an entry report selectAgent.
         */
        fun nameOf(kind: Int): String = when (kind) {
            10 -> "selectVariant"
            11 -> "setFastMode"
            12 -> "removeAttachment"
            13 -> "submitQuestion"
            14 -> "cancelQuestion"
            15 -> "dismissQuestion"
            16 -> "dismissTodoBar"
            17 -> "dismissPullRequest"
            18 -> "setAutoAcceptPermissions"
            19 -> "cancelQueuedMessage"
            20 -> "selectWorkspace"
            21 -> "select"
            22 -> "openPatchDiff"
            23 -> "selectSystemPrompt"
            else -> "selectAgent"
        }

        /**
         * Each signature follows the JVM descriptor form, with parameter types in parentheses and
         * V for a void return. The entries match nameOf kind for kind.
         */
        fun signatureOf(kind: Int): String = when (kind) {
            10 -> "selectVariant(Ljava/lang/String;)V"
            11 -> "setFastMode(Ljava/lang/Boolean;)V"
            12 -> "removeAttachment(I)V"
            13 -> "submitQuestion(Ljava/lang/String;)V"
            14 -> "cancelQuestion(Ljava/lang/String;)V"
            15 -> "dismissQuestion(Ljava/lang/String;)V"
            16 -> "dismissTodoBar(Ljava/lang/String;)V"
            17 -> "dismissPullRequest(Ljava/lang/String;)V"
            18 -> "setAutoAcceptPermissions(Z)V"
            19 -> "cancelQueuedMessage(Ljava/lang/String;)V"
            20 -> "selectWorkspace(Ljava/lang/String;)V"
            21 -> "select(Lcom/exampledev/andcode/feature/actions/ProjectAction;)V"
            22 -> "openPatchDiff(Lcom/exampledev/andcode/feature/chat/ChatPart\$Patch;)V"
            23 -> "selectSystemPrompt(Ljava/lang/String;)V"
            else -> "selectAgent(Ljava/lang/String;)V"
        }
    }
}
