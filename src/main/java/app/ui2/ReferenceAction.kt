/*
 * Bundles many parameterless UI actions into one function object: variant picks a branch of
 * invoke, which casts receiver to the type that branch expects and then calls it or launches a
 * coroutine on its scope. A receiver of another type makes the cast throw ClassCastException.
 * Every branch returns Unit except variant 17, which returns a Boolean. The stream start and stop
 * branches coordinate through a generation counter kept under controller.lock.
 */
package app.ui2

import android.os.Build
import androidx.lifecycle.viewModelScope
import app.account.state.FormViewModel
import app.adb.discovery.WorkspaceViewModel
import app.chat.ChatSessionViewModel
import app.chat.SendMessageJob
import app.opencode.actions.SessionListViewModel
import app.opencode.session.ChatSession
import app.runtime.ActiveState
import app.runtime.ClaudeAuthLogoutJob
import app.runtime.Cleanup
import app.runtime.ConnectJob
import app.runtime.ReconnectConfig
import app.runtime.StartingState
import app.runtime.StoppedState
import app.runtime.StreamJob
import app.runtime.UninstallClaudeJob
import app.schedule.AlarmScheduler
import app.sessions.LaunchTask
import app.sessions.SessionViewModel
import app.settings2.ProviderSettingsViewModel
import app.sync.SyncController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ReferenceAction(
    val variant: Int,
    private val receiver: Any,
) : () -> Any? {
    override fun invoke(): Any? {
        // Any variant outside 0 to 28 reaches the else branch and is treated as a FormViewModel.
        return when (variant) {
            0 -> {
                val vm = receiver as SessionViewModel
                val j = vm.job
                // The old job is cancelled before the new one starts, and the new Job replaces it
                // in vm.job, so repeated calls leave only the latest launch referenced.
                if (j != null) j.cancel(null)
                val receiver = vm.viewModelScope.launch(block = LaunchTask(vm, null))
                vm.job = receiver
                Unit
            }
            1 -> {
                val session = (receiver as WorkspaceViewModel).session
                if (session != null) {
                    val job = session.job
                    // Repeated calls while a connect is still running start nothing; a missing,
                    // finished or cancelled job is replaced.
                    if (job == null || !job.isActive) {
                        session.job = session.scope.launch(Dispatchers.IO, block = ConnectJob(session, null))
                    }
                }
                Unit
            }
            2 -> {
                val session = (receiver as WorkspaceViewModel).session
                if (session != null) {
                    val controller = session.host.runtime.streamController
                    val generation: Long
                    val cleanup: Cleanup
                    synchronized(controller.lock) {
                        // An already active stream is left running
                        if (controller.state.value is ActiveState) {
                            // Returning inside synchronized still releases the lock, and no
                            // generation has been taken, so the rest of the branch is skipped.
                            return Unit
                        }
                        // Each start takes the next generation number while holding the lock, e.g.
                        // generation 4 becomes 5, so a later start or stop can be told apart from
                        // this one.
                        generation = controller.generation + 1L
                        controller.generation = generation
                        cleanup = controller.detach()
                        controller.buffer.setLength(0)
                        controller.state.value = StartingState
                    }
                    // The cleanup returned by detach runs only after the lock is released, so it
                    // never executes while controller.lock is held.
                    cleanup.run()
                    val job = controller.scope.launch(block = StreamJob(controller, generation, null))
                    // If a stop ran in between, it raised the generation: this start took 5, the
                    // stop made it 6, 5 no longer matches, and the fresh job is cancelled instead
                    // of stored.
                    synchronized(controller.lock) {
                        // Only the most recent start keeps its job
                        if (generation == controller.generation) {
                            controller.job = job
                        } else {
                            job.cancel(null)
                        }
                    }
                }
                Unit
            }
            3 -> {
                val session = (receiver as WorkspaceViewModel).session
                if (session != null) {
                    val controller = session.host.runtime.streamController
                    val cleanup: Cleanup
                    synchronized(controller.lock) {
                        // Bumping the generation makes any start that has launched but not yet
                        // stored its job cancel that job in its second locked block.
                        controller.generation += 1L
                        cleanup = controller.detach()
                        controller.state.value = StoppedState
                    }
                    cleanup.run()
                }
                Unit
            }
            4 -> {
                val session = (receiver as WorkspaceViewModel).session
                if (session != null) {
                    // Unlike the connect branch, this launch is neither guarded by session.job nor
                    // stored in it.
                    session.scope.launch(Dispatchers.IO, block = ClaudeAuthLogoutJob(session, null))
                }
                Unit
            }
            5 -> {
                val session = (receiver as WorkspaceViewModel).session
                session?.stop()
                Unit
            }
            6 -> {
                val vm = (receiver as WorkspaceViewModel).session
                // The uninstall starts only when no job exists or the stored one is inactive, and
                // it then becomes the stored job.
                if (vm != null && (vm.job == null || vm.job?.isActive == false)) {
                    val g = vm.viewState
                    // The view state is updated before the launch, so the new reconnectConfig is
                    // already set when the job starts.
                    g.value = g.value.copy(reconnectConfig = ReconnectConfig(2, null, true))
                    vm.job = vm.scope.launch(Dispatchers.IO, block = UninstallClaudeJob(vm, null))
                }
                Unit
            }
            7 -> {
                val cs = receiver as ChatSession
                // Chats from the source state whose id is not in the UI's retainedIds are deleted
                // one by one; if every chat is retained, nothing is deleted.
                val orphans = cs.source.state.value.data.chats.filterNot { it.id in cs.uiState.value.retainedIds }
                for (msg in orphans) {
                    cs.chatStore.delete(msg.id)
                }
                Unit
            }
            8 -> {
                val cs = receiver as ChatSession
                cs.uiState.update { it.copy(error = null) }
                Unit
            }
            9 -> {
                (receiver as ProviderSettingsViewModel).logout()
                Unit
            }
            10 -> {
                val vm = receiver as FormViewModel
                vm.submit()
                Unit
            }
            11 -> {
                val vm = receiver as FormViewModel
                vm.verifyCode()
                Unit
            }
            12 -> {
                val vm = receiver as FormViewModel
                vm.clearMessage()
                Unit
            }
            13 -> {
                val vm = receiver as FormViewModel
                vm.clear()
                Unit
            }
            14 -> {
                val vm = receiver as FormViewModel
                vm.resend()
                Unit
            }
            15 -> {
                val vm = receiver as SessionListViewModel
                vm.uiStateFlow.update { it.copy(error = null) }
                Unit
            }
            16 -> {
                (receiver as AlarmScheduler).requestExactAlarmPermission()
                Unit
            }
            17 -> {
                val vm = receiver as AlarmScheduler
                // canScheduleExactAlarms exists only from API 31, so older versions report true
                // without asking.
                if (Build.VERSION.SDK_INT < 31) {
                    true
                } else {
                    vm.alarmManager.canScheduleExactAlarms()
                }
            }
            18 -> {
                (receiver as SyncController).connect()
                Unit
            }
            19 -> {
                val vm = receiver as ChatSessionViewModel
                vm.state.update {
                    it.copy(editDraft = null)
                }
                Unit
            }
            20 -> {
                val vm = receiver as ChatSessionViewModel
                // A missing api or a missing sessionId ends the branch with no send; otherwise the
                // session is unignored before the send job is launched.
                val replyTarget = vm.api ?: return Unit
                val sid = vm.state.value.sessionId ?: return Unit
                vm.unignoreSession(sid)
                vm.viewModelScope.launch(block = SendMessageJob(null, vm, sid, replyTarget))
                Unit
            }
            21 -> {
                val vm = receiver as ChatSessionViewModel
                vm.throttledRefresh()
                Unit
            }
            22 -> {
                val vm = receiver as ChatSessionViewModel
                if (vm.canReconnect()) {
                    vm.scheduleRetry(0L)
                }
                Unit
            }
            23 -> {
                (receiver as SyncController).refreshProvidersOnly()
                Unit
            }
            24 -> {
                val vm = receiver as ChatSessionViewModel
                vm.state.update {
                    it.copy(patchDiff = null)
                }
                Unit
            }
            25 -> {
                (receiver as SyncController).reconnect()
                Unit
            }
            26 -> {
                val vm = receiver as FormViewModel
                // Variants 26 to 28 make the same calls as 10 to 12, and else the same as 13.
                vm.submit()
                Unit
            }
            27 -> {
                val vm = receiver as FormViewModel
                vm.verifyCode()
                Unit
            }
            28 -> {
                val vm = receiver as FormViewModel
                vm.clearMessage()
                Unit
            }
            else -> {
                val vm = receiver as FormViewModel
                vm.clear()
                Unit
            }
        }
    }
}
