/*
 * The workspaces page of the running app (MainActivity, drawer link) with only the OpenCode server
 * connected: the server's project folder (a git repository with an uncommitted edit) is listed,
 * opens, is browsed and searched (a file by name, a text with its file and line), and its Changes
 * list the edited file with its diff.
 */
package app.chat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.dalvaro.andcode.testing.ServerScreenTest
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerWorkspaceTest : ServerScreenTest() {
    @Test fun serverProjectIsListedBrowsedSearchedAndItsChangesShown() {
        File(server.directory, "src/Main.kt").writeText("fun main() = println(\"edited\")\n")
        val dir = server.directory.canonicalPath
        openPlace("Workspaces")
        await { shownTag("workspace-$dir") }
        compose.onNodeWithTag("workspace-$dir").performClick()
        await { shows("README.md") }
        compose.onNodeWithText("src").performClick()
        await { shows("Main.kt") && !shows("README.md") }
        val search = hasSetTextAction() and hasText("Search files")
        compose.onNode(search).performTextReplacement("Main")
        await { shows("src/Main.kt") }
        compose.onNode(search).performTextReplacement("edited")
        await { shows("src/Main.kt:1") }
        compose.onNode(hasText("Changes") and hasClickAction()).performClick()
        await { shows("+1 −1") && shows("+fun main() = println(\"edited\")") }
    }
}
