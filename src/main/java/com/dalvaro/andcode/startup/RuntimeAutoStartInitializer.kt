/*
 * Auto-starts the runtime during app startup: create calls AccountSection.prepare synchronously,
 * then launches startRuntime on an IO coroutine with the scope and an empty handle, and returns a
 * no-op function as the initializer's result.
 */
package com.dalvaro.andcode.startup

import kotlinx.coroutines.Job
import app.settings2.AccountSection
import android.content.Context
import androidx.startup.Initializer
import com.dalvaro.andcode.AndCodeApplication
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class RuntimeAutoStartInitializer : Initializer<() -> Unit> {
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    override fun create(context: Context): () -> Unit {
        val app = context.applicationContext as AndCodeApplication
        // This runs on the calling thread, so it finishes before startRuntime can begin.
        AccountSection.prepare(app)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val handle = Ref.ObjectRef<Job>()
        scope.launch { startRuntime(app, scope, handle) }
        val runtimeJob = handle.element
        return {}
    }
}
