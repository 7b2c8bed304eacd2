/*
 * The items and labels ComposableRenderer's kinds 8, 11, 14, 15 and 23 take from this package:
 * each holds only the members the renderer reads.
 */
package app.settings2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.andcode.R

/** The assistant's status line (kind 8): its title and its status ("running", "waiting", "permission", "error" or idle). */
data class AssistantUiState(val title: String, val status: String)

/** A message named by its label (kind 11). */
data class ChatMessage(val label: String)

/** One recent activity of a session (kind 23). */
data class SessionActivity(val active: Boolean, val label: String)

/** The four settings tabs' titles and the clear-error button's content (kinds 14, 15). */
object SettingsLabels {
    val firstTab: @Composable () -> Unit = { Text(stringResource(R.string.chat_ui_tab_first)) }
    val secondTab: @Composable () -> Unit = { Text(stringResource(R.string.chat_ui_tab_second)) }
    val thirdTab: @Composable () -> Unit = { Text(stringResource(R.string.chat_ui_tab_third)) }
    val fourthTab: @Composable () -> Unit = { Text(stringResource(R.string.chat_ui_tab_fourth)) }
    val clearErrorButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_ui_clear_error)) }
}
