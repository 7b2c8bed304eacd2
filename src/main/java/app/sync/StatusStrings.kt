/*
 * Looks up one fixed string resource through the held context on each call.
 */
package app.sync

import android.content.Context
import com.dalvaro.andcode.R

class StatusStrings(val context: Context) {
    fun emptyStateText(): String = context.getString(R.string.notification_no_unread)

    /** The language of the app's current resources, for error descriptions. */
    fun language(): String = context.resources.configuration.locales[0].language
}
