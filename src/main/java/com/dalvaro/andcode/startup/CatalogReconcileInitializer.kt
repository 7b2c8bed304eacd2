/*
 * Kicks off catalog reconciliation at startup: create casts the application context to
 * AndCodeApplication and launches reconcileCatalog on an IO coroutine, returning without waiting
 * for it.
 */
package com.dalvaro.andcode.startup

import android.content.Context
import androidx.startup.Initializer
import com.dalvaro.andcode.AndCodeApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CatalogReconcileInitializer : Initializer<Unit> {
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    override fun create(context: Context): Unit {
        val app = context.applicationContext as AndCodeApplication
        // The scope is not stored anywhere, so nothing here ever cancels it.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch { reconcileCatalog(app) }
    }
}
