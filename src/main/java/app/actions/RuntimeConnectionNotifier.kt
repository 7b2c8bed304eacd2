/*
 * The text of a stalled-session notification that says what stalled, e.g. "nothing happened for
 * 5 min" (whole minutes, at least 1).
 */
package app.actions

import android.content.Context
import com.dalvaro.andcode.R

object RuntimeConnectionNotifier {
    fun describe(stalled: StalledAssistant, context: Context): String =
        context.getString(R.string.workspace_stalled_no_progress, maxOf(1L, stalled.idleMillis / 60_000L))
}
