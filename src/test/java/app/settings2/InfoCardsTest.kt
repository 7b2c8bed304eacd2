/*
 * The app settings page of the running app (MainActivity, drawer link "Settings") against the real
 * OpenCode server: the about rows show the app's version and build type, and the insights
 * section's analytics switch is stored in the app settings.
 */
package app.settings2

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.preferences.PreferenceStore
import app.settings.AppSettingsRepository
import com.dalvaro.andcode.testing.ServerScreenTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InfoCardsTest : ServerScreenTest() {
    /** The drawer's settings button. */
    private fun openSettings() {
        openDrawer()
        compose.onNodeWithContentDescription("Settings").performClick()
    }

    @Test fun theSettingsPageShowsTheAppsVersionAndBuildType() {
        openSettings()
        await { shows("Build type") }
        compose.onNodeWithText("1.0").performScrollTo().assertExists()
        compose.onNodeWithText("release").performScrollTo().assertExists()
    }

    @Test fun theInsightsSectionsAnalyticsSwitchIsStored() {
        openSettings()
        await { shownTag("Usage analytics") }
        compose.onNodeWithTag("Usage analytics").performScrollTo().assertIsOff().performClick().assertIsOn()
        assertTrue(AppSettingsRepository(PreferenceStore(app)).settings.value.analyticsEnabled)
    }
}
