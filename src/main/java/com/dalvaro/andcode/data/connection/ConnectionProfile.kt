/*
 * A saved server connection: where the OpenCode server is and how to sign in to it.
 */
package com.dalvaro.andcode.data.connection

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionProfile(
    val id: String,
    val name: String,
    val baseUrl: String,
    val username: String = "opencode",
    val password: String? = null,
    val isLocal: Boolean = false,
)
