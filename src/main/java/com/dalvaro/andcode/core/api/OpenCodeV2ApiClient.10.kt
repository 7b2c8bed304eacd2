/*
 * Sends prompts and lists provider authentication methods through the V2 integrations API. Each
 * prompt holds its session's mutex while the agent is applied, then the model, then the prompt is
 * sent, so concurrent prompts on one session cannot interleave these steps. Listing auth methods
 * walks the integration catalog, caches each integration's filtered methods and returns only
 * integrations with any left.
 */
package com.dalvaro.andcode.core.api

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

// Members used here and declared elsewhere in this class:
//   private suspend fun applyAgent(sessionId: String, agent: String)
//   private suspend fun applyModel(sessionId: String, providerId: String?, modelId: String?, variant: String?)
//   private suspend fun integrations(): List<V2Integration>
//   private suspend fun sendPrompt(sessionId: String, request: PromptRequest)
internal class OpenCodeV2ApiClient(
    @JvmField val json: Json,
) : OpenCodeApi {
    /**
     * One Mutex per session id, created on the first prompt for that session and never removed.
     */
    private val sessionLocks: ConcurrentHashMap<String, Mutex> = ConcurrentHashMap()
    /**
     * Overwritten on every providerAuthMethods call, and it also stores empty lists for
     * integrations with nothing supported.
     */
    private val integrationMethods: ConcurrentHashMap<String, List<V2IntegrationMethod>> = ConcurrentHashMap()

    // Prompts for one session are serialized through a per-session lock so that the
    // agent and model selection applied before a prompt belong to that prompt.
    override suspend fun promptAsync(sessionId: String, request: PromptRequest) {
        val mutex = sessionLocks.getOrPut(sessionId) { Mutex() }
        mutex.withLock {
            // A null or blank agent skips applyAgent, but applyModel still runs, even when every
            // model field is null.
            request.agent?.takeUnless { it.isBlank() }?.let { applyAgent(sessionId, it) }
            applyModel(sessionId, request.providerId, request.modelId, request.variant)
            sendPrompt(sessionId, request)
        }
    }

    // Build the provider-auth-method map from the V2 integrations catalog,
    // limited to the method kinds and definition shapes this client can represent.
    override suspend fun providerAuthMethods(): Map<String, List<AuthMethod>> {
        val result = LinkedHashMap<String, List<AuthMethod>>()
        for (integration in integrations()) {
            val supported = integration.methods.filter { it.isSupportedAuthMethod() && it.representable(json) }
            integrationMethods[integration.id] = supported
            // The LinkedHashMap keeps catalog order, for example methods [unsupported A, supported
            // B] map to [B].
            if (supported.isNotEmpty()) result[integration.id] = supported.map { it.toAuthMethod(json) }
        }
        return result
    }
}
