/*
 * Changes switches and choices on the running app's settings page and checks that the page shows
 * them. It then reads them back from a new AppSettingsRepository, as after a restart.
 */
package app.settings2

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import app.preferences.PreferenceStore
import app.settings.AppSettingsRepository
import com.dalvaro.andcode.testing.ServerScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsPageTest : ServerScreenTest() {
    @Test
    fun switchesAndChoicesAreStoredAndShownAgainAfterARestart() {
        // Device control shows the all-files access row, whose status needs a storage volume.
        ShadowEnvironment.addExternalDir("sdcard")
        openDrawer()
        compose.onNodeWithContentDescription("Settings").performClick()
        // Device control starts off and the click turns it on; assertIsOff before the click pins
        // the default.
        compose.onNodeWithTag("Agent controls this device").performScrollTo().assertIsOff().performClick().assertIsOn()
        // Device control on shows the system pages it needs with their status.
        compose.onNodeWithText("Accessibility service").assertExists()
        compose.onNodeWithText("All files access").assertExists()
        // Haptic feedback starts on, unlike device control.
        compose.onNodeWithTag("Haptic feedback").performScrollTo().assertIsOn().performClick().assertIsOff()
        compose.onNodeWithText("Theme").performScrollTo().performClick()
        // The theme is picked from the list that opens, and the row then shows it.
        compose.onNodeWithText("light").performClick()
        compose.onNodeWithText("light").assertExists()
        // The inactive-session rule: switched on, then 45 days picked on its slider.
        compose.onNodeWithTag("Archive inactive sessions").performScrollTo().performClick()
        // Turning the rule on shows its "Inactive for" row, which opens the slider.
        compose.onNodeWithText("Inactive for").performScrollTo().performClick()
        // The slider is found as the node with a progress range and set through the SetProgress
        // action, as a drag would set it.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(45f) }
        // After Save, the row reads "45 days".
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("45 days").performScrollTo().assertExists()

        // The app started again: a new repository reads what was stored.
        val restarted = AppSettingsRepository(PreferenceStore(app)).settings.value
        assertTrue(restarted.androidDeviceControlEnabled)
        assertFalse(restarted.hapticsEnabled)
        assertEquals("light", restarted.theme)
        assertTrue(restarted.autoArchiveStaleEnabled)
        assertEquals(45, restarted.autoArchiveStaleDays)
    }
}
