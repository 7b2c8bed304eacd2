/*
 * The model and effort variant a prompt runs with against a provider: the request's own choice
 * when it is meant for this provider (or one of its aliases), the stored defaults for what it
 * leaves open, and only the defaults when it is meant for another provider.
 */
package app.runtime

import com.dalvaro.andcode.core.api.PromptRequest

data class ModelSelection(val model: String?, val variant: String?)

fun resolveModelSelection(
    request: PromptRequest,
    providerId: String?,
    defaultModelId: String?,
    defaultVariant: String?,
    providerAliases: Set<String>,
): ModelSelection {
    if (request.providerId != null && request.providerId != providerId && request.providerId !in providerAliases) {
        return ModelSelection(defaultModelId, defaultVariant)
    }
    return ModelSelection(request.modelId ?: defaultModelId, request.variant ?: defaultVariant)
}
