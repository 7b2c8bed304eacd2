/*
 * The agent notifications, on channel "opencode_status": a permission request with actions that
 * answer it from the notification (PermissionActionReceiver -> permissionAnswerJob), a question,
 * a session that finished, and the stalled-session notification that StalledSessionHandler builds.
 * Tapping one opens MainActivity at the chat (extras open_chat, target_session_id, runtime_id).
 * Ids come from notificationId(id, tag), so a repeat of the same event replaces its notification.
 * A permission that was answered (markApproved) is not notified again and its notification goes.
 */
package app.permission

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.runtime.PermissionChoice
import com.dalvaro.andcode.MainActivity
import com.dalvaro.andcode.R
import com.dalvaro.andcode.core.api.PermissionRequest
import com.dalvaro.andcode.core.api.QuestionRequest
import java.util.concurrent.ConcurrentHashMap

class PermissionNotifier(val context: Context) {
    internal val manager = NotificationManagerCompat.from(context)

    /** The notifier itself, where its callers reach its manager through notifications. */
    val notifications: PermissionNotifier get() = this
    private val answered = ConcurrentHashMap.newKeySet<String>()

    fun canNotify(): Boolean =
        manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /** Opens the app with [extras] (Boolean or String values). */
    fun contentIntent(requestCode: Int, extras: Map<String, Any>): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        for ((key, value) in extras) if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value.toString())
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    @SuppressLint("MissingPermission")
    fun post(notificationId: Int, notification: Notification) {
        if (!canNotify()) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.notification_channel_agents), NotificationManager.IMPORTANCE_HIGH),
        )
        manager.notify(notificationId, notification)
    }

    private fun builder(title: String, text: String, sessionId: String, runtimeId: String, tag: String) =
        NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(
                contentIntent(
                    "$tag:$sessionId".hashCode(),
                    mapOf("open_chat" to true, "target_session_id" to sessionId, "runtime_id" to runtimeId),
                ),
            )
            .setAutoCancel(true)

    private fun location(label: String?) = label?.takeIf { it.isNotBlank() } ?: context.getString(R.string.workspace_this)

    /** The agent of [sessionId] finished its turn. */
    fun notifySession(sessionId: String, label: String?, runtimeId: String) {
        val text = context.getString(R.string.notification_session_finished_text, location(label))
        post(notificationId(sessionId, "session"),
            builder(context.getString(R.string.notification_session_finished), text, sessionId, runtimeId, "session").build())
    }

    fun onSessionEvent(sessionId: String, label: String?, runtimeId: String) = notifySession(sessionId, label, runtimeId)

    fun onPermissionRequested(request: PermissionRequest, label: String?, runtimeId: String) {
        if (request.id in answered) return
        val id = notificationId(request.id, "permission")
        val subject = (listOf(request.permission) + request.patterns).filter { it.isNotBlank() }.joinToString(" ")
        val text = context.getString(R.string.notification_permission_text, location(label), subject)
        val builder = builder(context.getString(R.string.notification_permission_title), text, request.sessionId, runtimeId, "permission")
            .addAction(0, context.getString(R.string.notification_permission_once),
                answerIntent(request, runtimeId, PermissionChoice.ONCE, false, id))
        if (request.canAlwaysAllow) {
            builder.addAction(0, context.getString(R.string.notification_permission_always),
                answerIntent(request, runtimeId, PermissionChoice.ALWAYS, true, id))
        }
        builder.addAction(0, context.getString(R.string.notification_permission_reject),
            answerIntent(request, runtimeId, PermissionChoice.REJECT, false, id))
        post(id, builder.build())
    }

    private fun answerIntent(request: PermissionRequest, runtimeId: String, choice: PermissionChoice, remember: Boolean, id: Int): PendingIntent {
        val intent = Intent(context, PermissionActionReceiver::class.java)
            .putExtra(PermissionActionReceiver.RUNTIME_ID, runtimeId)
            .putExtra(PermissionActionReceiver.SESSION_ID, request.sessionId)
            .putExtra(PermissionActionReceiver.PERMISSION_ID, request.id)
            .putExtra(PermissionActionReceiver.CHOICE, choice.name)
            .putExtra(PermissionActionReceiver.REMEMBER, remember)
        return PendingIntent.getBroadcast(context, id * 3 + choice.ordinal, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun onQuestionAsked(request: QuestionRequest, label: String?, runtimeId: String) {
        val question = request.questions.firstOrNull()?.question.orEmpty()
        val text = context.getString(R.string.notification_question_text, location(label), question)
        post(notificationId(request.id, "question"),
            builder(context.getString(R.string.notification_question_title), text, request.sessionId, runtimeId, "question").build())
    }

    /** The permission was answered: its notification goes and it is not notified again. */
    fun markApproved(permissionId: String) {
        answered += permissionId
        manager.cancel(notificationId(permissionId, "permission"))
    }

    fun cancelStalled(sessionId: String) = manager.cancel(notificationId(sessionId, "stalled"))

    /** Removes the notification of [key] (an event tag and id, "tag:id", as notificationId builds it). */
    fun dismiss(key: String) = manager.cancel(null, (key.hashCode() and 0xfffff) + 3000000)

    companion object {
        const val CHANNEL = "opencode_status"

        /** A notification id from 3000000 up for an event [tag] of [id]. */
        fun notificationId(id: String, tag: String): Int = ("$tag:$id".hashCode() and 0xfffff) + 3000000
    }
}
