/*
 * Fetches one V2Model by passing buildRequest's request and a ProviderModelCallback to
 * executeRead.
 */
package com.dalvaro.andcode.core.api

import shared.buildRequest

suspend fun OpenCodeV2ApiClient.providerModel(path: String, query: List<Pair<String, String>>): V2Model =
    executeRead(buildRequest(path, query), callback = ProviderModelCallback(this))
