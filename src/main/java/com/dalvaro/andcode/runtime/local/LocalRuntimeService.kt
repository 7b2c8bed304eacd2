/*
 * The foreground service that owns the on-device runtime while it works or runs. The app starts it
 * with one of the com.example.andcode.local.* actions (through LocalBroadcast.send); each request
 * runs in turn on a background thread through the application's LocalRuntimeManager. Every request
 * bumps the generation; when one ends and the server is not running, the service stops itself
 * unless a newer request came in meanwhile (ServiceStopAction, StopServiceRunnable).
 */
package com.dalvaro.andcode.runtime.local

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.runtime.RuntimeStopper
import app.runtime.ServiceStopAction
import app.runtime.model.RuntimeRunning
import app.runtime.serviceInitCoroutine
import app.runtime.serviceShutdownCoroutine
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicLong

class LocalRuntimeService : Service() {
    /**
     * Guards keepAlive together with the generation bump, so a finishing request's token check and
     * its keepAlive write cannot interleave with a new start command.
     */
    @JvmField val lock = Any()
    /**
     * Set true as each command arrives; once the newest request finishes, it holds whether the
     * server is left running.
     */
    @JvmField @Volatile var keepAlive = false
    /**
     * Each start command takes the incremented value as its token. For example, if commands 1 and
     * 2 are queued and 1 finishes, the generation reads 2, so command 1 leaves keepAlive as
     * command 2 set it.
     */
    @JvmField val generation = AtomicLong()

    /**
     * Read through the application on each access, so every request works on the one shared
     * manager.
     */
    val manager: LocalRuntimeManager get() = (application as AndCodeApplication).localRuntime

    /**
     * With a SupervisorJob, one failing request does not cancel the others; IO suits the blocking
     * installs and process starts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held by one request at a time, so install, stop, update and the other actions never overlap.
     */
    private val queue = Mutex()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The queue is taken here, before any start command can queue, so the state is read first
        // and can't overwrite what a command then reports.
        queue.tryLock()
        // The unlock sits in finally so a failing init still frees the queue; otherwise every
        // queued command would wait forever.
        scope.launch { try { serviceInitCoroutine(this@LocalRuntimeService) } finally { queue.unlock() } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every command promotes the service to the foreground before its work is queued.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        val token = synchronized(lock) {
            keepAlive = true
            generation.incrementAndGet()
        }
        scope.launch {
            // Waits behind the init and any earlier request.
            queue.withLock { perform(intent) }
            synchronized(lock) {
                // Only the request whose token still equals the generation decides keepAlive.
                if (generation.get() == token) keepAlive = manager.state.value.status is RuntimeRunning
            }
            // The call with 0 runs only when the call with 1 returns true; both carry this
            // request's token.
            if (ServiceStopAction(this@LocalRuntimeService, token, 1).invoke() == true) {
                ServiceStopAction(this@LocalRuntimeService, token, 0).invoke()
            }
        }
        // A killed service is not recreated. A null intent would do nothing here anyway, since a
        // null action matches no branch in perform.
        return START_NOT_STICKY
    }

    private suspend fun perform(intent: Intent?) {
        // A missing providers extra gives an empty set.
        val providers = intent?.getStringArrayListExtra(EXTRA_PROVIDERS).orEmpty().toSet()
        // An unknown or null action does nothing, but the keepAlive and stop checks still follow.
        when (intent?.action) {
            // Without the start extra, the runtime starts after installing.
            ACTION_INSTALL_AND_START -> app.runtime.SessionSyncJob(this, providers, intent.getBooleanExtra(EXTRA_START, true)).invoke()
            ACTION_STOP -> RuntimeStopper(this).stop()
            ACTION_RESTART -> manager.restart()
            ACTION_UPDATE -> manager.update()
            ACTION_ROLLBACK -> manager.rollback()
            ACTION_REINSTALL -> manager.reinstall()
            ACTION_INSTALL_FULL_DEVELOPMENT_TOOLS -> manager.installFullDevelopmentTools()
            ACTION_DELETE -> manager.delete()
        }
    }

    override fun onDestroy() {
        // Launched on a fresh scope because the service scope is cancelled on the next line and
        // would cancel this work with it.
        CoroutineScope(Dispatchers.IO).launch { serviceShutdownCoroutine(this@LocalRuntimeService) }
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): android.app.Notification {
        val notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating a channel with the same id leaves the existing channel in place, so this is
        // repeated on each command.
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.local_runtime_channel), NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.local_runtime_notification))
            .setOngoing(true)
            .build()
    }

    companion object {
        const val NOTIFICATION_ID = 4107
        const val CHANNEL_ID = "local_runtime"
        const val EXTRA_PROVIDERS = "providers"
        const val EXTRA_START = "start"
        /**
         * Matched in perform.
         */
        const val ACTION_INSTALL_AND_START = "com.example.andcode.local.INSTALL_AND_START"
        const val ACTION_STOP = "com.example.andcode.local.STOP"
        const val ACTION_RESTART = "com.example.andcode.local.RESTART"
        const val ACTION_UPDATE = "com.example.andcode.local.UPDATE"
        const val ACTION_ROLLBACK = "com.example.andcode.local.ROLLBACK"
        const val ACTION_REINSTALL = "com.example.andcode.local.REINSTALL"
        const val ACTION_INSTALL_FULL_DEVELOPMENT_TOOLS = "com.example.andcode.local.INSTALL_FULL_DEVELOPMENT_TOOLS"
        const val ACTION_DELETE = "com.example.andcode.local.DELETE"
    }
}
