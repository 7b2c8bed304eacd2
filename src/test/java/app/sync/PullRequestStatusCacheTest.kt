/*
 * Tracks pull requests of sessions in PullRequestStatusCache against a local GitHubServer, reading
 * statuses per session id from combinedStatuses. A tracked session's refs are kept in the app's
 * settings store. A cache built later over the same store therefore fetches them again without a
 * new trackSession call. Without a token, a private repository yields an empty list for the
 * session.
 */
package app.sync

import androidx.test.core.app.ApplicationProvider
import app.session.stream.SettingsReader
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.core.api.GitHubApiClient
import com.dalvaro.andcode.core.api.PullRequestRef
import com.dalvaro.andcode.core.api.PullRequestState
import com.dalvaro.andcode.core.api.PullRequestStatus
import com.dalvaro.andcode.testing.GitHubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PullRequestStatusCacheTest {
    companion object {
        @get:ClassRule @JvmStatic val github = GitHubServer("octocat")
    }

    private val store = ApplicationProvider.getApplicationContext<AndCodeApplication>().settings
    /**
     * IO threads run the cache's fetches. SupervisorJob keeps one failed child from cancelling the
     * rest, and the scope is cancelled after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** As the app builds it: the client reads the token through the preference reader (kind 0). */
    private fun cache() = PullRequestStatusCache(GitHubApiClient(SettingsReader(store, 0), OkHttpClient()), scope, store) { false }

    @After
    fun stop() = scope.cancel()

    @Test
    fun sessionShowsItsPullRequestAndKeepsItsRefsAcrossARestart() {
        val token = github.signIn("octocat")
        github.createRepo(token, "app")
        github.pushBranch(token, "octocat/app", "feature", mapOf("src/a.txt" to "one\ntwo\nthree\n"))
        val ref = PullRequestRef("octocat", "app", github.openPullRequest(token, "octocat/app", "feature"))
        // The token goes into the store the API client reads it from.
        store.prefs.edit().putString("github_token", token).commit()

        val cache = ApplicationProvider.getApplicationContext<AndCodeApplication>().pullRequestStatusRepository
        // The same ref given twice yields one status in the list asserted below.
        cache.trackSession("ses_1", listOf(ref, ref))
        // Waits up to 10 seconds for the first emission in which ses_1 has statuses.
        val open = runBlocking { withTimeout(10_000) { cache.combinedStatuses.first { !it["ses_1"].isNullOrEmpty() } } }
        assertEquals(listOf(PullRequestStatus(ref, PullRequestState.OPEN, 3, 0)), open["ses_1"])

        github.mergePullRequest(token, "octocat/app", ref.number)
        // The app started again: the stored refs of the session are fetched anew.
        val restarted = cache()
        val merged = runBlocking {
            withTimeout(10_000) { restarted.combinedStatuses.first { it["ses_1"]?.firstOrNull()?.state == PullRequestState.MERGED } }
        }
        assertEquals(listOf(PullRequestStatus(ref, PullRequestState.MERGED, 3, 0)), merged["ses_1"])
    }

    @Test
    fun privatePullRequestWithoutTokenGivesNoStatus() {
        val token = github.signIn("octocat")
        github.createRepo(token, "secret", private = true)
        github.pushBranch(token, "octocat/secret", "fix", mapOf("b.txt" to "b\n"))
        val ref = PullRequestRef("octocat", "secret", github.openPullRequest(token, "octocat/secret", "fix"))

        // No token is written in this test, so the client asks for the private repository without
        // one.
        val cache = cache()
        cache.trackSession("ses_2", listOf(ref))
        val statuses = runBlocking {
            withTimeout(10_000) {
                // Waits until the ref has a fetch time and no fetch is running, so the empty list
                // checked next is the settled answer, not the state before any fetch.
                while (!cache.lastFetched.containsKey(ref.key) || cache.inFlight.isNotEmpty()) delay(20)
                cache.combinedStatuses.first { "ses_2" in it }
            }
        }
        assertEquals(emptyList<PullRequestStatus>(), statuses["ses_2"])
    }
}
