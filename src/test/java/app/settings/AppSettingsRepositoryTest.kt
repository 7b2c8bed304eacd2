/*
 * Checks that the settings repository writes each choice to its preferences, so that a second
 * repository built over the same PreferenceStore reads it back, as after a restart. Each test
 * changes values through the app's shared settingsRepository. It then compares both the live
 * settings flow and a fresh repository's first value.
 */
package app.settings

import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import app.preferences.PreferenceStore
import com.dalvaro.andcode.AndCodeApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsRepositoryTest {
    /**
     * The Robolectric application; its settingsRepository and any new PreferenceStore(app) work on
     * the same preferences.
     */
    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    /** A new repository over the same preferences file, as after a restart of the app. */
    private fun restarted() = AppSettingsRepository(PreferenceStore(app)).settings.value

    @Test fun togglesAndOptionsPersistAcrossARestart() {
        val repo = app.settingsRepository
        repo.setTtsEnabled(false)
        repo.setTheme("light")
        repo.setUiFontSize(20)
        repo.setAgentId("plan")
        repo.setGuestBrowserAgentControlEnabled(true)
        repo.setAndroidApkInstallEnabled(true)
        repo.setCodexFastMode(false)
        // Out-of-range values are bounded before they are kept: the asserts below read 3.0f back
        // as 2.0f, 0 days as 1 and 1000 sessions as 500.
        repo.setTtsSpeechRate(3.0f)
        repo.setAutoArchiveStaleDays(0)
        repo.setAutoArchiveMaxSessions(1000)

        // The same asserts run on the live state and on a freshly built repository, so a value
        // kept only in memory fails the second pass.
        for (p in listOf(repo.settings.value, restarted())) {
            assertEquals(false, p.ttsEnabled)
            assertEquals("light", p.theme)
            assertEquals(20, p.uiFontSize)
            assertEquals("plan", p.agentId)
            assertEquals(true, p.guestBrowserAgentControlEnabled)
            assertEquals(true, p.androidApkInstallEnabled)
            assertEquals(false, p.codexFastMode)
            assertEquals(2.0f, p.ttsSpeechRate)
            assertEquals(1, p.autoArchiveStaleDays)
            assertEquals(500, p.autoArchiveMaxSessions)
        }
        // Clearing the three-state fast mode removes the key, so a restart reads "no choice".
        repo.setCodexFastMode(null)
        assertNull(repo.settings.value.codexFastMode)
        assertNull(restarted().codexFastMode)
    }

    @Test fun activeModelKeepsTheThreeMostRecentPairs() {
        val repo = app.settingsRepository
        // The repeated b/y moves to the front instead of being added twice, so after four calls
        // the list is b/y, c/z, a/x. Then d/w goes first and a/x, the oldest, drops out.
        for ((provider, model) in listOf("a" to "x", "b" to "y", "c" to "z", "b" to "y", "d" to "w")) {
            repo.setActiveModel(provider, model)
        }
        assertEquals(listOf("d/w", "b/y", "c/z"), repo.settings.value.recentModels)
        // selectedModel joins provider and model with a slash.
        assertEquals("d/w", restarted().selectedModel)
        // Clearing the pick leaves the recent list as it was.
        repo.setActiveModel(null, null)
        assertNull(repo.settings.value.selectedModel)
        assertEquals(listOf("d/w", "b/y", "c/z"), restarted().recentModels)
        assertNull(restarted().modelId)
    }

    @Test fun modelAndSessionSetsToggleAndForget() {
        PreferenceStore(app).prefs.edit {
            // Raw entries are written straight to the preferences before the repository is built,
            // so its first read parses them.
            putStringSet("restored_sessions", setOf("a:b:42", ":42", "123", "s:notanumber", "t:7"))
        }
        // An entry with no colon, such as "123", keeps the whole text as both id and number. ":42"
        // would give an empty id and is not kept.
        val repo = AppSettingsRepository(PreferenceStore(app))
        // Malformed entries are skipped; the id ends at the last colon.
        assertEquals(mapOf("a:b" to 42L, "123" to 123L, "t" to 7L), repo.settings.value.restoredSessions)
        // Forgetting an id that is not stored changes nothing else.
        repo.forgetSessions(listOf("a:b", "unknown"))
        repo.toggleFavoriteModel("p", "m")
        repo.toggleFavoriteModel("p", "n")
        // The second toggle of p/m removes it, leaving only p/n.
        repo.toggleFavoriteModel("p", "m")
        repo.toggleHiddenModel("p", "n")
        repo.setPinnedSession(setOf("s1", "s2", "s3"), true)
        // false unpins only the listed ids, so s1 and s3 stay pinned.
        repo.setPinnedSession(setOf("s2"), false)
        repo.markAndCodeAndroidMcpPrompted()

        val p = restarted()
        assertEquals(mapOf("123" to 123L, "t" to 7L), p.restoredSessions)
        assertEquals(setOf("p/n"), p.favoriteModels)
        assertEquals(setOf("p/n"), p.hiddenModels)
        assertEquals(setOf("s1", "s3"), p.pinnedSessions)
        assertEquals(setOf("and-code-android"), p.promptedMcpOptInIds)
    }
}
