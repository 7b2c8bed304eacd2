package app.settings2

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.dalvaro.andcode.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InfoCardsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aboutAndMemoryCardsShowTheirFigures() {
        rule.activity.setContent {
            MaterialTheme {
                Column {
                    AboutContent(0, "2.4.1", "debug")
                    MemoryUsageContent(512, 384, 128)
                }
            }
        }
        rule.onNodeWithText("App version").assertExists()
        rule.onNodeWithText("2.4.1").assertExists()
        rule.onNodeWithText("debug").assertExists()
        rule.onNodeWithText("Memory").assertExists()
        rule.onNodeWithText("Used").assertExists()
        rule.onNodeWithText("384MB").assertExists()
    }
}
