/*
 * Sends a com.example.andcode.local.* request to LocalRuntimeService, starting it in the
 * foreground: the action, the providers to install (their names) and whether to start the server
 * after installing.
 */
package app.runtime

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.dalvaro.andcode.runtime.local.LocalRuntimeService

object LocalBroadcast {
    fun send(context: Context, action: String, providers: Set<*> = emptySet<Any>(), start: Boolean = true) {
        val intent = Intent(context, LocalRuntimeService::class.java)
            .setAction(action)
            .putStringArrayListExtra(LocalRuntimeService.EXTRA_PROVIDERS, ArrayList(providers.map { it.toString() }))
            .putExtra(LocalRuntimeService.EXTRA_START, start)
        ContextCompat.startForegroundService(context, intent)
    }
}
