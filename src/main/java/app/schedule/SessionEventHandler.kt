/*
 * Follows the event stream for one scheduled session, records when that session was last active,
 * and ends collection by throwing when the session goes idle or fails. Each event is matched to a
 * session id to refresh the shared activity timestamp. It is then dispatched by type: question and
 * permission requests for this session become notifications through the execution service, or
 * permissions are answered automatically.
 */
package app.schedule

import app.chat.runCatchingCancellable
import android.os.SystemClock
import app.runtime.AgentRuntime as Assistant
import app.runtime.PermissionChoice
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.data.schedule.Schedule
import com.dalvaro.andcode.core.api.sessionIdOrNull
import com.dalvaro.andcode.feature.schedule.ScheduleExecutionService
import kotlinx.coroutines.flow.FlowCollector

class SessionEventHandler(
    private val sessionId: String,
    private val activity: SessionActivity,
    private val persistApproval: Boolean,
    private val executionService: ScheduleExecutionService,
    private val notificationsEnabled: Boolean,
    private val requestContext: Schedule,
    private val replyProvider: Assistant,
) : FlowCollector<OpenCodeEvent> {
    override suspend fun emit(event: OpenCodeEvent) {
        // A newly created session is credited to its parent, so sub-sessions spawned by this one
        // count as its activity. Other events use their own id, and a null id never matches.
        val eventSessionId = when (event) {
            is OpenCodeEvent.SessionCreated -> event.session.parentId
            else -> event.sessionIdOrNull()
        }
        if (eventSessionId == sessionId) {
            // Uses the monotonic clock, so the timestamp stays comparable when the wall-clock time
            // is changed.
            activity.lastActivityMillis = SystemClock.elapsedRealtime()
        }

        when (event) {
            is OpenCodeEvent.SessionIdle -> {
                // Throwing from emit aborts the collecting flow, which is how the caller learns
                // that the run has ended.
                if (event.sessionId == sessionId) throw ScheduleException(SessionFinished)
            }

            is OpenCodeEvent.SessionError -> {
                // An error with no session id is treated as belonging to this session, so it also
                // ends the run.
                if (event.sessionId == null || event.sessionId == sessionId) {
                    throw ScheduleException(
                        SessionErrorInfo(
                            message = event.message,
                            isAbort = event.isAbort,
                        ),
                    )
                }
            }

            is OpenCodeEvent.QuestionAsked -> {
                if (event.request.sessionId != sessionId) return
                // Questions are only surfaced as notifications; nothing answers them here.
                if (!notificationsEnabled) return
                val app = executionService.app
                app.scheduleNotifier().notifyQuestion(
                    request = event.request,
                    sessionTitle = requestContext.title,
                    serverLabel = replyProvider.name,
                )
            }

            is OpenCodeEvent.PermissionAsked -> {
                if (event.request.sessionId != sessionId) return
                // With persistApproval, every permission request is granted once. If the reply
                // fails, the request falls through to the notification path below.
                if (persistApproval) {
                    val replied = runCatchingCancellable {
                        replyProvider.respondToPermission(
                            sessionId = event.request.sessionId,
                            permissionId = event.request.id,
                            reply = PermissionChoice.ONCE,
                            remember = false,
                        )
                    }.isSuccess
                    if (replied) return
                }
                if (!notificationsEnabled) return
                val app = executionService.app
                app.scheduleNotifier().notifyPermission(
                    request = event.request,
                    sessionTitle = requestContext.title,
                    serverLabel = replyProvider.name,
                )
            }

            else -> Unit
        }
    }
}
