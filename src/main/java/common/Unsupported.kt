/*
 * Shared helpers of the CLI agent runtimes: the failure for a call a runtime does not offer, and
 * the provider/model a prompt resolves to against a session's stored choice.
 */
package common

import com.dalvaro.andcode.core.api.PromptRequest

/** Fails a call the runtime does not offer, naming what was asked for. */
fun unsupported(what: String): Nothing = throw UnsupportedOperationException("$what is not supported")

/**
 * The provider and model a prompt runs with: the request's own choice when it names one, else the
 * session's stored ones; the provider falls back to [defaultProviderId].
 */
fun PromptRequest.resolveProviderOverridesWithDefaults(
    defaultProviderId: String,
    providerId: String?,
    modelId: String?,
): Pair<String?, String?> =
    if (this.providerId != null || this.modelId != null) {
        (this.providerId ?: providerId ?: defaultProviderId) to (this.modelId ?: modelId)
    } else {
        (providerId ?: defaultProviderId) to modelId
    }
