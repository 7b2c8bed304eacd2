/*
 * Looks up one fixed string resource through the held context on each call.
 */
package app.sync

import android.content.Context

class StatusStrings(private val context: Context) {
    fun emptyStateText(): String = context.getString(R.string.notification_no_unread)
}
