/*
 * Runs a schedule when its alarm fires or "run now" asks: the run is recorded as a
 * ScheduleExecution, the schedule's next alarm is set, the prompt is sent to the schedule's
 * runtime (the selected one when it names none), in its session or a new one in its directory,
 * and the run is followed through the runtime's events (SessionEventHandler) until the session
 * goes idle or fails, or stays silent for STALL_MILLIS. A foreground service while any run is on;
 * a schedule already running is not started twice.
 */
package com.dalvaro.andcode.feature.schedule

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import app.runtime.AgentRuntime
import app.schedule.ScheduleException
import app.schedule.SessionActivity
import app.schedule.SessionErrorInfo
import app.schedule.SessionEventHandler
import app.schedule.SessionFinished
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.core.api.OpenCodeEvent
import com.dalvaro.andcode.core.api.PromptRequest
import com.dalvaro.andcode.data.schedule.Schedule
import com.dalvaro.andcode.data.schedule.ScheduleExecution
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ScheduleExecutionService : Service() {
    val app: AndCodeApplication get() = application as AndCodeApplication
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val runs = HashMap<String, Job>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = app.scheduleNotifier().runningNotification()
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(ScheduleNotifier.RUNNING_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(ScheduleNotifier.RUNNING_ID, notification)
        }
        val schedule = intent?.getStringExtra(EXTRA_SCHEDULE_ID)?.let { app.scheduleRepository.store.find(it) }
        synchronized(runs) {
            if (schedule != null && runs[schedule.id]?.isActive != true) {
                app.scheduleAlarms().schedule(schedule)
                app.scheduleAlarms().persist()
                runs[schedule.id] = scope.launch {
                    try {
                        execute(schedule)
                    } finally {
                        synchronized(runs) {
                            runs.remove(schedule.id)
                            if (runs.isEmpty()) stopSelf()
                        }
                    }
                }
            } else if (runs.isEmpty()) {
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Runs [schedule] once and records the run, with the error that ended it, if any. */
    suspend fun execute(schedule: Schedule) {
        val store = app.scheduleRepository.store
        val execution = ScheduleExecution(UUID.randomUUID().toString(), schedule.id, System.currentTimeMillis())
        store.addExecution(execution)
        val error = try {
            val runtime = schedule.runtimeId?.let { app.agentController.maybeRuntime(it) }
                ?: app.agentController.activeRuntime.value
                ?: error("No runtime to run the schedule on")
            val sessionId = schedule.sessionId ?: runtime.createSession(schedule.title, schedule.directory).id
            store.updateExecution(execution.id) { it.copy(sessionId = sessionId) }
            follow(schedule, runtime, sessionId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e.message ?: e.toString()
        }
        store.updateExecution(execution.id) { it.copy(finishedAt = System.currentTimeMillis(), error = error) }
    }

    /** Sends the prompt and waits for the run's end; returns null when the session went idle, else the error. */
    private suspend fun follow(schedule: Schedule, runtime: AgentRuntime, sessionId: String): String? = coroutineScope {
        val activity = SessionActivity(SystemClock.elapsedRealtime())
        val handler = SessionEventHandler(sessionId, activity, schedule.autoApprove, this@ScheduleExecutionService,
            schedule.notify, schedule, runtime)
        val connected = CompletableDeferred<Unit>()
        val end = async {
            try {
                runtime.events().onEach { if (it == OpenCodeEvent.ServerConnected) connected.complete(Unit) }.collect(handler)
                "The event stream ended"
            } catch (e: ScheduleException) {
                when (val reason = e.reason) {
                    SessionFinished -> null
                    is SessionErrorInfo -> reason.message ?: if (reason.isAbort) "Aborted" else "Failed"
                }
            }
        }
        withTimeoutOrNull(CONNECT_MILLIS) { connected.await() }
        runtime.prompt(sessionId, PromptRequest(schedule.prompt, schedule.providerId, schedule.modelId, schedule.agent))
        val watchdog = launch {
            while (true) {
                delay(STALL_CHECK_MILLIS)
                if (SystemClock.elapsedRealtime() - activity.lastActivityMillis > STALL_MILLIS) {
                    end.cancel()
                    return@launch
                }
            }
        }
        val result = runCatching { end.await() }.getOrElse { if (it is CancellationException && !watchdog.isActive) "Stalled" else throw it }
        watchdog.cancel()
        result
    }

    companion object {
        const val ACTION_RUN = "com.dalvaro.andcode.schedule.RUN"
        const val EXTRA_SCHEDULE_ID = "scheduleId"
        private const val CONNECT_MILLIS = 15_000L
        private const val STALL_CHECK_MILLIS = 60_000L
        private const val STALL_MILLIS = 30 * 60_000L

        fun intent(context: Context, scheduleId: String): Intent =
            Intent(context, ScheduleExecutionService::class.java).setAction(ACTION_RUN).putExtra(EXTRA_SCHEDULE_ID, scheduleId)
    }
}
