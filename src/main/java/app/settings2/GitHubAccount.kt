/*
 * Serializable GitHub account, a login with an optional display name.
 */
package app.settings2

import kotlinx.serialization.Serializable

@Serializable
data class GitHubAccount(
    val login: String,
    val name: String? = null,
)
