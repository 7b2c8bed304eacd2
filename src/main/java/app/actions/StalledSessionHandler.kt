/*
 * Turns a stalled or pending session into a user notification, picking one of three paths by
 * `kind`. Paths 0 and 2 hand the session id, label and runtime id straight to a session notifier
 * and ignore the third argument. Path 1 builds a "needs attention" notification itself from a
 * `StalledAssistant` description. In every path the argument order is fixed: p1 is the session id,
 * p2 the optional label, p3 the stalled state and p4 the runtime id. The call always returns
 * `Unit`.
 */
package app.actions

import androidx.core.app.NotificationCompat

import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.R

import app.permission.PermissionNotifier

/**
 * `target` must match `kind`: an `AndCodeApplication` for 0 and 1, and a `PermissionNotifier` for
 * any other value. A wrong pairing fails with a `ClassCastException` at the cast.
 */
internal class StalledSessionHandler(
    private val kind: Int,
    private val target: Any,
) : (Any?, Any?, Any?, Any?) -> Any {
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any {
        when (kind) {
            0 -> {
                val application = target as AndCodeApplication
                // p1 and p4 must be non-null strings, or the casts throw. p2 may be null.
                application.sessionNotifier().notifySession(p1 as String, p2 as String?, p4 as String)
            }
            1 -> {
                val application = target as AndCodeApplication
                val sessionId = p1 as String
                val label = p2 as String?
                val stalled = p3 as StalledAssistant
                val runtimeId = p4 as String
                application.sessionNotifier().let { notifier ->
                    if (notifier.canNotify()) {
                        // The request code comes from hashing "stalled:" plus the session id. Each
                        // session therefore gets its own content intent, and tapping it opens the
                        // chat for that session and runtime.
                        val intent =
                            notifier.contentIntent(
                                requestCode = "stalled:$sessionId".hashCode(),
                                extras = mapOf(
                                    "open_chat" to true,
                                    "target_session_id" to sessionId,
                                    "runtime_id" to runtimeId,
                                ),
                            )
                        val context = notifier.context
                        // The description text comes from the stalled state. It fills both the
                        // short content text and the expanded big-text body.
                        val description = RuntimeConnectionNotifier.describe(stalled, context)
                        // A blank label falls back to the generic workspace name
                        val location = label?.takeIf { it.isNotBlank() }
                            ?: context.getString(R.string.workspace_this)
                        val builder =
                            NotificationCompat.Builder(context, "opencode_status")
                                .setSmallIcon(R.drawable.ic_stat_agent)
                                .setContentTitle(context.getString(R.string.workspace_agent_needs_attention))
                                .setContentText(
                                    context.getString(
                                        R.string.workspace_provider_prompt_accepted_notification,
                                        location,
                                        description,
                                    )
                                )
                                .setStyle(NotificationCompat.BigTextStyle().bigText("$location\n$description"))
                                .setContentIntent(intent)
                                .setAutoCancel(true)
                        // The notification id depends only on the session id and "stalled".
                        // Repeated posts for one session therefore reuse the same id rather than
                        // adding new entries.
                        notifier.post(
                            notificationId = PermissionNotifier.notificationId(sessionId, "stalled"),
                            notification = builder.build(),
                        )
                    }
                }
            }
            else -> {
                val application = target as PermissionNotifier
                application.notifySession(p1 as String, p2 as String?, p4 as String)
            }
        }
        return Unit
    }
}
