package app.settings2

import androidx.test.core.app.ApplicationProvider
import app.preferences.PreferenceStore
import com.dalvaro.andcode.testing.GitHubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GitHubSignInTest {
    companion object {
        @get:ClassRule @JvmStatic val github = GitHubServer("octocat:The Octocat", "hubot")
    }

    private val auth = AuthHolder(PreferenceStore(ApplicationProvider.getApplicationContext()))

    @Test
    fun deviceCodeSignInGivesTheAccountAndListsItsRepositories() {
        val code = auth.requestDeviceCode()
        assertEquals(github.url + "/login/device", code.verificationUri)
        github.approve(code.userCode, "octocat")
        val token = runBlocking { auth.pollForToken(code.deviceCode, code.expiresIn, code.interval) }
        val account = runBlocking { auth.fetchAccount(token) }
        assertEquals(GitHubAccount("octocat", "The Octocat"), account)
        assertEquals("octocat", auth.prefs.prefs.getString("github_login", null))

        // Repositories the user owns or works on, most recently updated first; others' private ones stay hidden.
        val hubot = github.signIn("hubot")
        github.createRepo(hubot, "hidden", private = true)
        github.createRepo(token, "older")
        github.createRepo(token, "newer", private = true)
        auth.prefs.prefs.edit().putString("github_token", token).commit()
        val repos = runBlocking { GitHubRepoFetcher(auth).fetchRepos() }
        assertEquals(listOf("octocat/newer", "octocat/older"), repos.map { it.fullName })
        assertTrue(repos[0].private)
    }

    @Test
    fun deniedDeviceCodeEndsWithGitHubsAnswer() {
        val code = auth.requestDeviceCode()
        github.deny(code.userCode)
        val failure = runCatching { runBlocking { auth.pollForToken(code.deviceCode, code.expiresIn, code.interval) } }
        assertEquals("access_denied", failure.exceptionOrNull()?.message)
    }
}
