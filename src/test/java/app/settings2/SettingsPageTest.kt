package app.settings2

import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import app.preferences.PreferenceStore
import app.runtime.actions.Callback1Adapter
import app.runtime.actions.SettingsSetterReference
import app.settings.AppSettingsRepository
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Suppress("UNCHECKED_CAST")
    @Test
    fun switchesAndChoicesAreStoredAndShownAgainAfterARestart() {
        val repo = (rule.activity.application as AndCodeApplication).settingsRepository
        // The setters as SettingsScreen binds them to the repository.
        fun <T> setter(kind: Int, name: String, type: String) =
            SettingsSetterReference(1, repo, AppSettingsRepository::class.java, name, "$name($type)V", 0, kind) as (T) -> Unit
        fun <T> choice(code: Int) = Callback1Adapter(repo, code) as (T) -> Unit
        rule.activity.setContent {
            val p = repo.settings.collectAsState().value
            MaterialTheme {
                LazyHeader.render(
                    false, false, {}, p.analyticsEnabled, {}, p.localRuntimeIdleStopEnabled,
                    setter(1, "setLocalRuntimeIdleStopEnabled", "Z"), "1.0", {}, {}, {}, {}, {}, null, {}, {}, {},
                    p.guestBrowserAgentControlEnabled, setter(2, "setGuestBrowserAgentControlEnabled", "Z"),
                    p.androidDeviceControlEnabled, setter(3, "setAndroidDeviceControlEnabled", "Z"),
                    p.androidApkInstallEnabled, setter(4, "setAndroidApkInstallEnabled", "Z"), {}, {}, {}, {}, {}, {}, {}, {},
                    p.theme, choice(3), p.language, repo::setLanguage, p.uiFontSize, choice(4),
                    p.codeFontSize, choice(5), p.syntaxTheme, choice(6),
                    p.hapticsEnabled, setter(5, "setHapticsEnabled", "Z"), false,
                    p.toolCallDetailLevel, choice(7), p.autoExpandReasoning, choice(0),
                    p.sendBehavior, choice(1), p.enterToSend, choice(2), {}, {},
                    p.autoArchiveStaleEnabled, setter(6, "setAutoArchiveStaleEnabled", "Z"),
                    p.autoArchiveStaleDays, setter(7, "setAutoArchiveStaleDays", "I"),
                    p.autoArchiveMaxSessionsEnabled, setter(8, "setAutoArchiveMaxSessionsEnabled", "Z"),
                    p.autoArchiveMaxSessions, setter(0, "setAutoArchiveMaxSessions", "I"), p.autoAcceptPermissions,
                )
            }
        }
        rule.onNodeWithTag("Agent controls this device").performScrollTo().assertIsOff().performClick().assertIsOn()
        rule.onNodeWithTag("Haptic feedback").performScrollTo().assertIsOn().performClick().assertIsOff()
        rule.onNodeWithText("Theme").performScrollTo().performClick()
        rule.onNodeWithText("light").performClick()
        rule.onNodeWithText("light").assertExists()
        // The inactive-session rule: switched on, then 45 days picked on its slider.
        rule.onNodeWithTag("Archive inactive sessions").performScrollTo().performClick()
        rule.onNodeWithText("Inactive for").performScrollTo().performClick()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(45f) }
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("45 days").performScrollTo().assertExists()

        // The app started again: a new repository reads what was stored.
        val restarted = AppSettingsRepository(PreferenceStore(rule.activity)).settings.value
        assertTrue(restarted.androidDeviceControlEnabled)
        assertFalse(restarted.hapticsEnabled)
        assertEquals("light", restarted.theme)
        assertTrue(restarted.autoArchiveStaleEnabled)
        assertEquals(45, restarted.autoArchiveStaleDays)
    }
}
