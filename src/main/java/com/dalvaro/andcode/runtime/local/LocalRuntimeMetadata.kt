/*
 * What metadata.json in the runtime folder records about the installed local runtime: the OpenCode
 * version the installed binary reports, the providers installed with it and whether the full
 * development tools are in the root filesystem.
 */
package com.dalvaro.andcode.runtime.local

import app.runtime.ProviderKind
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dalvaro.andcode.runtime.local.LocalRuntimeMetadata")
data class LocalRuntimeMetadata(
    val version: String,
    val providers: Set<String> = emptySet(),
    val fullDevelopmentToolsInstalled: Boolean = false,
) {
    fun hasFullDevelopmentTools(): Boolean = fullDevelopmentToolsInstalled

    fun has(kind: ProviderKind): Boolean = kind.name in providers
}
