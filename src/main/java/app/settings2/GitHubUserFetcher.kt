/*
 * Fetches the signed-in GitHub account with a bearer token. It returns null when there is no token
 * or the response is not a success, and it stores the account login in preferences only after
 * decoding succeeds.
 */
package app.settings2

import com.dalvaro.andcode.core.api.gitHubUrl
import okhttp3.Request

internal suspend fun fetchGitHubUser(token: String?, authHolder: AuthHolder): GitHubAccount? {
    val accessToken = token ?: return null
    val request = Request.Builder()
        .url(gitHubUrl("https://api.github.com/user"))
        .header("Authorization", "Bearer $accessToken")
        .header("Accept", "application/vnd.github+json")
        .build()
    // use closes the response on every path, including the early null return for a failed status.
    return authHolder.userRequestAction(request).execute().use { response ->
        if (!response.isSuccessful) return@use null
        val body = response.body?.string().orEmpty()
        val account = authHolder.codec.decodeFromString(GitHubAccount.serializer(), body)
        authHolder.prefs.prefs.edit().putString("github_login", account.login).apply()
        account
    }
}
