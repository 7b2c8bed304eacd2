/*
 * Startup gating for the on-device runtime. prepare builds the app's runtime layer (the runtimes,
 * the stored selection and the sync controller), since the startup initializers run before
 * Application.onCreate. isEnabled allows an automatic start only
 * while the selected runtime is the on-device OpenCode runtime; after boot or an update it also
 * needs idle stop to be off, since a runtime that stops when idle is not kept running in the
 * background.
 */
package app.settings2

import app.runtime.ProviderKind
import app.runtime.RuntimeKind
import app.runtime.RuntimeStartReason
import com.dalvaro.andcode.AndCodeApplication

object AccountSection {
    /** A trailing label of [size] sp after the assistant's status title (ComposableRenderer kind 8). */
    @androidx.compose.runtime.Composable
    operator fun invoke(label: String, modifier: androidx.compose.ui.Modifier?, size: Int) {
        androidx.compose.material3.Text(label, modifier ?: androidx.compose.ui.Modifier, fontSize = androidx.compose.ui.unit.TextUnit(size.toFloat(), androidx.compose.ui.unit.TextUnitType.Sp))
    }

    fun prepare(app: AndCodeApplication) {
        app.syncController
    }

    fun isEnabled(app: AndCodeApplication, reason: RuntimeStartReason): Boolean {
        val runtime = app.agentController.activeRuntime.value ?: return false
        if (runtime.kind != ProviderKind.OPEN_CODE || runtime.sourceKind != RuntimeKind.LOCAL) return false
        return when (reason) {
            RuntimeStartReason.AppStart -> true
            RuntimeStartReason.BootOrPackageReplaced -> !app.settingsRepository.settings.value.localRuntimeIdleStopEnabled
        }
    }
}
