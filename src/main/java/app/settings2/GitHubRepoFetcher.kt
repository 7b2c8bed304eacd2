/*
 * Lists the signed-in user's GitHub repositories through the repository's HTTP client and JSON
 * decoder. It needs a stored token, sends one authenticated request and decodes the body as a
 * list. It returns an empty list when there is no token or the response is unsuccessful.
 */
package app.settings2

import com.dalvaro.andcode.core.api.gitHubUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

internal class GitHubRepoFetcher(private val repository: AuthHolder) {
    suspend fun fetchRepos(): List<GitHubRepo> {
        // Without a token, no request is made at all.
        val token = repository.tokens.currentToken() ?: return emptyList()
        // Asks for up to 100 repositories, most recently updated first, that are owned, shared as
        // a collaborator or held through an organization.
        val request = okhttp3.Request.Builder()
            .url(gitHubUrl("https://api.github.com/user/repos?sort=updated&per_page=100&affiliation=owner,collaborator,organization_member"))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/vnd.github+json")
            .build()
        return withContext(Dispatchers.IO) {
            // Runs the blocking call on the IO dispatcher, and use closes the response. Exceptions
            // from execute propagate to the caller.
            repository.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList<GitHubRepo>()
                repository.codec.decodeFromString(
                    ListSerializer(GitHubRepo.serializer()),
                    response.body?.string().orEmpty(),
                )
            }
        }
    }
}
