/*
 * Lets one untyped target object stand in for several callback interfaces: running commands
 * through the application's command runner, removing a snapshot apply observer, handling a result
 * value, and building OkHttp event listeners and event sources. Each member casts [target] to the
 * type it needs, so only the members that match what the adapter was built with may be called, and
 * any other call throws ClassCastException.
 */
package app.actions

import android.widget.Toast
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.applyObservers
import androidx.compose.runtime.snapshots.lock
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.feature.widget.QuickInputActivity
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.internal.Util
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import runtime.CommandResult
import app.runtime.SessionOpener

/** Shared adapter for several callbacks; [target] is the object they act on and [kind] selects the behaviour of [showResultToast]. */
class AppCallbackAdapter(val kind: Int, val target: Any) :
    SessionOpener, EventListener.Factory, EventSource.Factory {
    override fun runCommand(projectId: Long, command: String): CommandResult =
        (target as AndCodeApplication).commandRunner.execute(command, projectId)

    /** Unregisters the snapshot apply observer held in [target], removing only its first occurrence. */
    fun removeListener() {
        @Suppress("UNCHECKED_CAST")
        val observer = target as (Set<Any>, Snapshot) -> Unit
        // Compose's global apply-observer list is read, rebuilt and reassigned under the snapshot
        // lock, so a registration on another thread cannot be lost between the read and the write.
        synchronized(lock) {
            applyObservers = applyObservers - observer
        }
    }

    fun showResultToast(value: Any?) {
        // Kind 2 reads the callback from the State at call time, so the latest lambda is used even
        // if it changed after this adapter was built; every other kind treats the value as a
        // Boolean success flag for the quick-input screen.
        when (kind) {
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = (target as State<(Any?) -> Unit>).value
                callback.invoke(value)
            }
            else -> {
                val activity = target as QuickInputActivity
                // True shows one short message and keeps the activity open; false shows a
                // different message and then finishes the activity.
                if (value as Boolean) {
                    Toast.makeText(activity, activity.getString(2131756510), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, activity.getString(2131756509), Toast.LENGTH_SHORT).show()
                    activity.finish()
                }
            }
        }
    }

    override fun create(call: Call): EventListener =
        Util.a(target as EventListener, call)

    override fun newEventSource(request: Request, listener: EventSourceListener): EventSource =
        EventSources.a(target as OkHttpClient, request, listener)
}
