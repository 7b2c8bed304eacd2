/*
 * A repository of the signed-in GitHub user, as GET /user/repos lists it.
 */
package app.settings2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GitHubRepo(
    @SerialName("full_name") val fullName: String,
    val private: Boolean = false,
    @SerialName("clone_url") val cloneUrl: String? = null,
    @SerialName("default_branch") val defaultBranch: String? = null,
)
