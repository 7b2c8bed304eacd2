/*
 * Receives the action of a permission notification (PermissionNotifier) and answers the request
 * on its runtime through permissionAnswerJob, which finishes the broadcast when it is done.
 */
package app.permission

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.runtime.PermissionChoice
import com.dalvaro.andcode.AndCodeApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PermissionActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as AndCodeApplication
        val sessionId = intent.getStringExtra(SESSION_ID) ?: return
        val permissionId = intent.getStringExtra(PERMISSION_ID) ?: return
        val choice = PermissionChoice.valueOf(intent.getStringExtra(CHOICE) ?: return)
        val result = goAsync()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            permissionAnswerJob(scope, intent.getStringExtra(RUNTIME_ID), app, sessionId, permissionId, choice,
                intent.getBooleanExtra(REMEMBER, false), result)
        }
    }

    companion object {
        const val RUNTIME_ID = "runtime_id"
        const val SESSION_ID = "session_id"
        const val PERMISSION_ID = "permission_id"
        const val CHOICE = "choice"
        const val REMEMBER = "remember"
    }
}
