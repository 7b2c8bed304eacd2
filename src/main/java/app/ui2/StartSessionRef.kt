/*
 * Starts the workspace session's StartJob on its IO scope; nothing happens when the session is
 * null or its job is still active.
 */
package app.ui2

import app.adb.discovery.WorkspaceViewModel
import app.runtime.StartJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StartSessionRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        val vm = receiver as WorkspaceViewModel
        val vs = vm.session ?: return
        // Starts only when no job is running
        if (vs.job?.isActive != true) {
            vs.job = vs.scope.launch(Dispatchers.IO, block = StartJob(vs, false, null))
        }
    }
}
