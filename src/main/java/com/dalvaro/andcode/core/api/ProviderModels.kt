/*
 * Fetches a V2Model list by passing buildRequest's request and a ProviderModelsCallback to
 * executeRead.
 */
package com.dalvaro.andcode.core.api

import shared.buildRequest

suspend fun OpenCodeV2ApiClient.providerModels(path: String, query: List<Pair<String, String>>): List<V2Model> =
    executeRead(buildRequest(path, query), callback = ProviderModelsCallback(this))
