/*
 * The work the two startup initializers launch: reconcileCatalog makes the sync controller load
 * the selected runtime's catalog again, and startRuntime starts the on-device runtime when
 * AccountSection allows it, keeping the start's job in the handle.
 */
package com.dalvaro.andcode.startup

import app.runtime.RuntimeStartReason
import app.settings2.AccountSection
import com.dalvaro.andcode.AndCodeApplication
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

suspend fun reconcileCatalog(app: AndCodeApplication) {
    app.syncController.startRefresh()
}

suspend fun startRuntime(app: AndCodeApplication, scope: CoroutineScope, handle: Ref.ObjectRef<Job>) {
    if (AccountSection.isEnabled(app, RuntimeStartReason.AppStart)) {
        handle.element = scope.launch { app.startupService().start() }
    }
}
