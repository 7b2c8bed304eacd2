/*
 * What screens hold of the on-device runtime: its state, and start, which asks LocalRuntimeService
 * to install the runtime when needed and start it.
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
}
