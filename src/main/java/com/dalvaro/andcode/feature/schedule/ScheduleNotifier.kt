/*
 * The notifications of scheduled runs, on their own channel: the foreground notice while runs are
 * on, and a notice for each question or permission request of a run (SessionEventHandler), which
 * opens the app. A request's notice has an id of its own, so several can stand at once.
 */
package com.dalvaro.andcode.feature.schedule

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.R
import com.dalvaro.andcode.core.api.PermissionRequest
import com.dalvaro.andcode.core.api.QuestionRequest

class ScheduleNotifier(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    private fun builder(): Notification.Builder {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.schedule_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(context, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_popup_reminder).setContentIntent(open)
    }

    fun runningNotification(): Notification = builder().setContentTitle(context.getString(R.string.schedule_running_title)).build()

    fun notifyQuestion(request: QuestionRequest, sessionTitle: String, serverLabel: String) {
        val text = request.questions.firstOrNull()?.question.orEmpty()
        post(request.id, context.getString(R.string.schedule_question_title, sessionTitle), "$serverLabel: $text")
    }

    fun notifyPermission(request: PermissionRequest, sessionTitle: String, serverLabel: String) {
        val text = (listOf(request.permission) + request.patterns).filter { it.isNotBlank() }.joinToString(" ")
        post(request.id, context.getString(R.string.schedule_permission_title, sessionTitle), "$serverLabel: $text")
    }

    private fun post(key: String, title: String, text: String) {
        manager.notify(key, RUNNING_ID + 1, builder().setContentTitle(title).setContentText(text).setAutoCancel(true).build())
    }

    companion object {
        const val CHANNEL_ID = "schedules"
        const val RUNNING_ID = 4_100_000
    }
}
