/*
 * The GitHub REST client behind the pull request badges of chat sessions: the pull requests of a
 * branch, and the status of a pull request (open, merged or closed, with its line counts), signed
 * in with the stored GitHub token when there is one. Also the pull request reference and status
 * types the sync layer keeps, and gitHubUrl, which points GitHub's two hosts at another server
 * when the github.api / github.web settings name it; GitHub's own URLs stay the defaults.
 */
package com.dalvaro.andcode.core.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** owner/repo#number; key names it in caches and stores. */
@Serializable
data class PullRequestRef(val owner: String, val repo: String, val number: Int) {
    val key: String get() = "$owner/$repo#$number"
}

enum class PullRequestState { OPEN, MERGED, CLOSED }

data class PullRequestStatus(
    val ref: PullRequestRef,
    val state: PullRequestState,
    val additions: Int,
    val deletions: Int,
)

/**
 * A GitHub URL as the code writes it, with https://api.github.com or https://github.com replaced
 * by the github.api or github.web system property (or GITHUB_API / GITHUB_WEB) when set.
 */
fun gitHubUrl(url: String): String {
    val api = System.getProperty("github.api") ?: System.getenv("GITHUB_API")
    val web = System.getProperty("github.web") ?: System.getenv("GITHUB_WEB")
    return when {
        api != null && url.startsWith("https://api.github.com") -> api.trimEnd('/') + url.removePrefix("https://api.github.com")
        web != null && url.startsWith("https://github.com") -> web.trimEnd('/') + url.removePrefix("https://github.com")
        else -> url
    }
}

/**
 * [settings] is the preference reader the app hands over (a snapshot of the stored preferences);
 * its github_token, when set, signs the requests.
 */
class GitHubApiClient(private val settings: () -> Any?, private val client: OkHttpClient) {
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private class PullRequestBody(
        val state: String,
        val merged: Boolean = false,
        val additions: Int = 0,
        val deletions: Int = 0,
    )

    private fun token(): String? = ((settings() as? Map<*, *>)?.get("github_token") as? String)?.takeIf { it.isNotBlank() }

    private fun request(url: HttpUrl) = Request.Builder()
        .url(url)
        .header("Accept", "application/vnd.github+json")
        .apply { token()?.let { header("Authorization", "Bearer $it") } }
        .build()

    @Serializable
    private class PullRequestNumber(val number: Int)

    /** owner/repo's pull requests (open or not) whose head is its [branch]; none when GitHub answers other than 200. */
    suspend fun pullRequestsOf(owner: String, repo: String, branch: String): List<PullRequestRef> {
        val url = gitHubUrl("https://api.github.com/repos/$owner/$repo/pulls").toHttpUrl().newBuilder()
            .addQueryParameter("state", "all").addQueryParameter("head", "$owner:$branch").build()
        return client.newCall(request(url)).await().use { response ->
            if (!response.isSuccessful) return emptyList()
            json.decodeFromString(ListSerializer(PullRequestNumber.serializer()), response.body!!.string()).map { PullRequestRef(owner, repo, it.number) }
        }
    }

    /** Null when GitHub can't be reached or answers other than 200 (unknown, private or gone). */
    suspend fun getPullRequest(ref: PullRequestRef): PullRequestStatus? {
        val request = request(gitHubUrl("https://api.github.com/repos/${ref.owner}/${ref.repo}/pulls/${ref.number}").toHttpUrl())
        val body = runCatching {
            client.newCall(request).await().use { response ->
                if (response.isSuccessful) json.decodeFromString(PullRequestBody.serializer(), response.body!!.string()) else null
            }
        }.getOrNull() ?: return null
        val state = when {
            body.merged -> PullRequestState.MERGED
            body.state == "closed" -> PullRequestState.CLOSED
            else -> PullRequestState.OPEN
        }
        return PullRequestStatus(ref, state, body.additions, body.deletions)
    }
}
