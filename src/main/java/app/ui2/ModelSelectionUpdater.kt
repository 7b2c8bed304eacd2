/*
 * Reads the stored preferences and the current settings, checks that the chosen model and agent
 * still exist, and hands the checked values to the view model's run config in one call.
 */
package app.ui2

import app.chat.ChatSessionViewModel
import app.settings.Preferences
import app.settings2.SettingsState

/**
 * Applies the stored provider, model and agent selection to the chat view model.
 *
 * Provider and model are only kept when the model still exists, the agent only
 * when it is still offered; context limit and Codex fast settings come from the model.
 */
class ModelSelectionUpdater(
    private val viewModel: ChatSessionViewModel,
    private val agentsState: S.Y_2<SettingsState>,
    private val selectionState: S.Y_2<Preferences>,
) {
    fun run() {

        val settingsState: SettingsState = agentsState.value
        val preferences: Preferences = selectionState.value

        val selectedProviderId = preferences.providerId
        val selectedModelId = preferences.modelId
        val selectedProvider = settingsState.providers.find { it.id == selectedProviderId }
        // The model is looked up under the chosen provider only, so a model id that exists
        // elsewhere does not count.
        val selectedModel = selectedModelId?.let { modelKey -> selectedProvider?.models?.get(modelKey) }

        // Provider and model stand or fall together: stored provider a with model m missing from
        // a's models gives null for both, and a context limit of 0.
        val providerId = selectedProviderId?.takeIf { selectedModel != null }
        val modelId = selectedModelId?.takeIf { selectedModel != null }

        val currentVariant = preferences.agentId
        // An agent name that no offered agent carries is dropped to null on its own, without
        // affecting provider or model.
        val selectedVariant = currentVariant?.takeIf { variantName ->
            settingsState.agents.any { it.name == variantName }
        }

        // With no matching model the limit is 0, the fast default is false, and both other Codex
        // fast values are null.
        val modelContextLimit = selectedModel?.limit?.context ?: 0L
        val modelDescription = selectedModel?.codexFastServiceTier
        val modelEnabled = selectedModel?.codexFastByDefault == true
        val likedModels = selectedModel?.codexFastDescription
        viewModel.applyRunConfig(
            providerId,
            modelId,
            selectedVariant,
            modelContextLimit,
            modelDescription,
            modelEnabled,
            likedModels,
        )
    }


}
