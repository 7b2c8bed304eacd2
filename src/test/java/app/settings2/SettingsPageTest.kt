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
import app.runtime.actions.SettingsRouteContent
import androidx.compose.runtime.currentComposer
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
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
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun switchesAndChoicesAreStoredAndShownAgainAfterARestart() {
        val app = rule.activity.application as AndCodeApplication
        val repo = app.projectSettingsStore()
        val viewModel = app.newProviderSettingsViewModel()
        rule.activity.setContent {
            val preferences = repo.settings.collectAsState()
            val nav = rememberNavController()
            MaterialTheme {
                // The settings route as the navigation graph builds it, run as the destination's
                // content function (scope, entry, composer, changed).
                NavHost(nav, "settings") {
                    composable("settings") { entry ->
                        SettingsRouteContent(viewModel, rule.activity, { false }, { false }, { preferences.value }, repo, {}, "1.0", {}, {}, nav, {})
                            .invoke(this, entry, currentComposer, 0)
                    }
                }
            }
        }
        // Device control shows the all-files access row, whose status needs a storage volume.
        ShadowEnvironment.addExternalDir("sdcard")
        rule.onNodeWithTag("Agent controls this device").performScrollTo().assertIsOff().performClick().assertIsOn()
        // Device control on shows the system pages it needs with their status.
        rule.onNodeWithText("Accessibility service").assertExists()
        rule.onNodeWithText("All files access").assertExists()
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
