/*
 * What screens hold of the on-device runtime: its state, and start, which asks LocalRuntimeService
 * to install the runtime when needed and start it; stop, restart, update, rollback, repair
 * (reinstall), the full development tools and delete are the service's other actions
 * (AssistantActionInvoker kinds 11-15 and UnitActionHandler kinds 3, 4 and 7 are their bodies).
 */
package app.runtime

import android.content.Context
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.runtime.local.LocalRuntimeService
import com.dalvaro.andcode.runtime.local.LocalRuntimeState
import kotlinx.coroutines.flow.StateFlow

class LocalRuntimeController(val context: Context) {
    val state: StateFlow<LocalRuntimeState>
        get() = (context.applicationContext as AndCodeApplication).localRuntime.state

    fun start() {
        LocalBroadcast.send(context, LocalRuntimeService.ACTION_INSTALL_AND_START)
    }

    fun stop() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_STOP)

    fun restart() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_RESTART)

    fun update() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_UPDATE)

    fun rollback() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_ROLLBACK)

    fun repair() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_REINSTALL)

    fun installFullDevelopmentTools() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_INSTALL_FULL_DEVELOPMENT_TOOLS)

    fun delete() = LocalBroadcast.send(context, LocalRuntimeService.ACTION_DELETE)
}
