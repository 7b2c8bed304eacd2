/*
 * Starts the runtime service after device boot or an app update, but only when AccountSection
 * allows that start reason; every other broadcast action is ignored.
 */
package com.dalvaro.andcode.startup

import app.settings2.AccountSection
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalvaro.andcode.AndCodeApplication
import app.runtime.RuntimeStartReason

class RuntimeAutoStartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent): Unit {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
                -> {
                // This is a safe cast: if the application context is not an AndCodeApplication,
                // the broadcast is dropped without starting anything.
                val app = context.applicationContext as? AndCodeApplication ?: return
                if (AccountSection.isEnabled(
                        app,
                        RuntimeStartReason.BootOrPackageReplaced,
                    )
                ) {
                    app.startupService().start()
                }
            }
        }
    }
}
