/*
 * Receives a string and either stores it as the assistant runtime id or selects it as the
 * workspace, depending on kind.
 */
package app.runtime.actions

import app.settings2.ProviderSettingsViewModel
import app.storage.PreferenceWriter

import kotlinx.coroutines.flow.update

internal class RuntimeIdSetAction(
    val viewModel: ProviderSettingsViewModel,
    val kind: Int,
) : (Any?) -> Any {

    override fun invoke(arg: Any?): Any {
        val kind = this.kind
        // A null or non-String argument throws here.
        val s = arg as String
        when (kind) {
            0 -> {
                // Blank input is stored as null, so clearing the field removes the runtime id.
                val runtimeId = if (s.isBlank()) null else s
                val viewModel = this.viewModel
                val store = viewModel.preferences
                // For example, a stored id of null and blank input compare equal, so the dependent
                // keys are kept.
                val unchanged = store.prefs.getString("assistant_runtime_id", null) == runtimeId
                val preferences = store.prefs
                // Switching runtimes clears the provider, model and workspace chosen for the previous one.
                if (!unchanged) {
                    preferences.edit().putString("assistant_provider_id", null).apply()
                    preferences.edit().putString("assistant_model_id", null).apply()
                    preferences.edit().putString("assistant_workspace_path", null).apply()
                }
                PreferenceWriter.putNullableString(preferences, "assistant_runtime_id", runtimeId)
                // The counter is incremented even when the id did not change, so observers are
                // always signalled.
                viewModel.retryCounter.update { it + 1 }
            }
            else -> {
                viewModel.setWorkspacePath(s)
            }
        }
        return Unit
    }
}
