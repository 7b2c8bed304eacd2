/*
 * Adapts the OpenCode V2 REST endpoints to the OpenCodeApi interface. providers merges the
 * provider, model, integration and default-model lookups into one catalog, and the removal calls
 * send DELETE requests. Rejecting a question first resolves its form, then forgets it in the
 * shared form registry once the delete has been sent.
 */
package com.dalvaro.andcode.core.api

import com.squareup.moshi.Moshi
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class OpenCodeV2ApiClient(
    private val http: OkHttpClient,
    private val baseUrl: HttpUrl,
    private val serverCredentials: ServerCredentials?,
    private val moshi: Moshi,
    private val json: Json,
    private val formRegistry: OpenCodeV2FormRegistry,
) : OpenCodeApi {
    override suspend fun providers(): ProviderCatalog {
        val providers = getData<List<V2Provider>>("api/provider")
        // Only models whose enabled flag is explicitly false are dropped, so a null flag counts as
        // enabled.
        val models = getData<List<V2Model>>("api/model").filter { it.enabled != false }
        // Any failure while fetching integrations, not just an API error, yields an empty list so
        // the catalog still builds.
        val integrations = runCatching { integrations() }.getOrDefault(emptyList())
        // A missing default model is tolerated; only API errors are swallowed here.
        val defaultModel = try {
            getData<V2Model>("api/model/default")
        } catch (e: OpenCodeApiException) {
            null
        }
        val modelsByProvider = models.groupBy { it.providerID }
        val integrationsById = integrations.associateBy { it.id }
        // Listed providers keep server order, and ids seen only on models are appended. For
        // example, providers [a] with models on a and b gives [a, b].
        val providerIds = providers.map { it.id } + modelsByProvider.keys.filterNot { id -> providers.any { it.id == id } }
        // Integrations offering a supported auth method add their ids as well, and distinct drops
        // the repeats.
        val catalogProviders = (providerIds + integrations.filter { it.methods.any(V2IntegrationMethod::isSupportedAuthMethod) }.map { it.id }).distinct().map { id ->
            val provider = providers.find { it.id == id }
            OpenCodeProvider(
                id = id,
                name = provider?.name ?: integrationsById[id]?.name ?: id,
                models = modelsByProvider[id].orEmpty().associate { model -> model.id to model.toOpenCodeModel() },
            )
        }
        // A provider counts as connected when its activation is "enabled", and an integration
        // counts when it has any connection.
        val connected = providers.filter { it.activation == "enabled" }.map { it.id } +
            integrations.filter { it.connections.isNotEmpty() }.map { it.id }
        return ProviderCatalog(
            providers = catalogProviders,
            default = defaultModel?.let { mapOf(it.providerID to it.id) }.orEmpty(),
            connected = connected.distinct(),
        )
    }

    override suspend fun rejectQuestion(sessionId: String, requestId: String): Boolean {
        val form = form(sessionId, requestId)
        val request = requestBuilder("api/session/${encodePath(form.sessionId)}/form/${encodePath(form.id)}").delete()
        sendVoid(request)
        formRegistry.forget(form.id)
        return true
    }

    override suspend fun removeMcpAuth(name: String): Boolean = throw UnsupportedOperationException("OpenCode V2 does not expose MCP OAuth over REST")

    override suspend fun removeProviderAuth(providerId: String): Boolean {
        // Every credential whose integrationID matches is deleted in turn. If none match, nothing
        // is sent and true is still returned.
        getData<List<V2Credential>>("api/credential")
            .filter { it.integrationID == providerId }
            .forEach { credential ->
                val request = requestBuilder("api/credential/${encodePath(credential.id)}").delete()
                sendVoid(request)
            }
        return true
    }

}
