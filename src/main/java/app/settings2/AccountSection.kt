/*
 * Startup gating for the on-device runtime. prepare starts the app's dependency graph, since the
 * startup initializers run before Application.onCreate. isEnabled allows an automatic start only
 * while the selected runtime is the on-device OpenCode runtime; after boot or an update it also
 * needs idle stop to be off, since a runtime that stops when idle is not kept running in the
 * background.
 */
package app.settings2

import app.agent.AgentController
import app.runtime.ProviderKind
import app.runtime.RuntimeKind
import app.runtime.RuntimeStartReason
import app.settings.AppSettingsRepository
import com.dalvaro.andcode.AndCodeApplication
import org.koin.android.ext.android.get

object AccountSection {
    fun prepare(app: AndCodeApplication) {
        app.startDependencies()
    }

    fun isEnabled(app: AndCodeApplication, reason: RuntimeStartReason): Boolean {
        val runtime = app.get<AgentController>().activeRuntime.value ?: return false
        if (runtime.kind != ProviderKind.OPEN_CODE || runtime.sourceKind != RuntimeKind.LOCAL) return false
        return when (reason) {
            RuntimeStartReason.AppStart -> true
            RuntimeStartReason.BootOrPackageReplaced -> !app.get<AppSettingsRepository>().settings.value.localRuntimeIdleStopEnabled
        }
    }
}
