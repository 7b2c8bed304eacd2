/*
 * The model, effort variant and service tier a prompt runs with against a provider (moved here
 * from McpScreens' companion, where nothing else used it, so the runtimes can call it).
 */
package app.settings2

import com.dalvaro.andcode.core.api.PromptRequest

data class ModelSelection(val modelId: String?, val variant: String?, val serviceTier: String?)

// Picks the model for a request against a given provider. Example: a request for provider
// "a" sent to provider "b" with no aliases gets ModelSelection(defaultModelId,
// defaultVariant, null). A request with no provider, or a matching one, keeps its own
// model and variant, falls back to the defaults for null fields, and keeps its
// serviceTier.
fun PromptRequest.resolveModelSelection(
    providerId: String?,
    defaultModelId: String? = null,
    defaultVariant: String? = null,
    providerAliases: Set<String> = emptySet()
): ModelSelection {
    // A request aimed at another provider keeps only the defaults.
    if (this.providerId != null && this.providerId != providerId && !providerAliases.contains(this.providerId)) {
        return ModelSelection(defaultModelId, defaultVariant, null)
    }
    // The service tier is never defaulted; it is only ever the request's own value or
    // null.
    return ModelSelection(modelId ?: defaultModelId, variant ?: defaultVariant, serviceTier)
}
