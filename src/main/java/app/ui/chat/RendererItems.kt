/*
 * The items and small pieces ComposableRenderer's kinds draw, written from its calls: each holds
 * only the members the renderer reads.
 */
package app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import app.audio.AssistantState
import app.runtime.ProviderKind
import com.dalvaro.andcode.R

/** The output of a project action (kind 0): its text so far and where the run stands. */
data class ClosureAction(val text: String, val status: Any?)

/** The status of a project action that has not been started. */
object IdleActionStatus

/** A GitHub issue or pull request attached to a prompt (kind 21). */
data class GitHubReference(val type: String, val number: Int, val title: String)

/** A repository in a picker (kind 18); the current one is marked. */
data class Repository(val fullName: String, private val current: Boolean) {
    fun isCurrent(): Boolean = current
}

/** The assistant's status line (kind 8): its title and its status ("running", "waiting", "permission", "error" or idle). */
data class AssistantUiState(val title: String, val status: String)

/** A download under way (the else kind): files done of all, a detail line and a 0..1 share, null while unknown. */
data class ClaudeStreamParser(val completed: Int, val total: Int, val detail: String, val progress: Float?)

/** One label/value line of a details list (kind 22). */
data class DetailItem(val label: String, val value: String)

/** A message named by its label (kind 11). */
data class ChatMessage(val label: String)

/** One recent activity of a session (kind 23). */
data class SessionActivity(val active: Boolean, val label: String)

/** One entry of an actions menu (kind 24). */
data class MenuEntry(val icon: ImageVector, val title: String, val subtitle: String, val isDestructive: Boolean = false)

object ActionIcons {
    val active: ImageVector = Icons.Filled.CheckCircle
    val retry: ImageVector = Icons.Filled.Refresh
}

object ExtraIcons {
    val inactive: ImageVector = Icons.Outlined.Circle
}

object CommonIcons {
    val voice: ImageVector = Icons.Filled.Mic
    val attachment: ImageVector = Icons.Filled.AttachFile
    val download: ImageVector = Icons.Filled.Download
}

/** The font of command output. */
val OutputFontFamily: FontFamily = FontFamily.Monospace

/** The gap between a title and the lines under it. */
val SmallSpacing = 4.dp

/** The refresh button's content (kind 19). */
object DiscoveryLabels {
    val actionButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_ui_refresh)) }
}

/** The four settings tabs' titles and the clear-error button's content (kinds 14, 15). */
object SettingsLabels {
    val firstTab: @Composable () -> Unit = { Text(stringResource(R.string.chat_ui_tab_first)) }
    val secondTab: @Composable () -> Unit = { Text(stringResource(R.string.chat_ui_tab_second)) }
    val thirdTab: @Composable () -> Unit = { Text(stringResource(R.string.chat_ui_tab_third)) }
    val fourthTab: @Composable () -> Unit = { Text(stringResource(R.string.chat_ui_tab_fourth)) }
    val clearErrorButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_ui_clear_error)) }
}

/** A dot in the colour of the assistant's state (kind 8). */
@Composable
fun LazyHeader(state: AssistantState) {
    val color = when (state) {
        AssistantState.ERROR -> MaterialTheme.colorScheme.error
        AssistantState.PERMISSION, AssistantState.WAITING -> MaterialTheme.colorScheme.tertiary
        AssistantState.IDLE -> MaterialTheme.colorScheme.outline
        else -> MaterialTheme.colorScheme.primary
    }
    Box(Modifier.size(10.dp).background(color, CircleShape))
}

/** A trailing label of [size] sp after the status title (kind 8). */
@Composable
fun AccountSection(label: String, modifier: Modifier?, size: Int) {
    Text(label, modifier ?: Modifier, fontSize = size.sp)
}

/** A label and its value on one line, the value in [valueStyle] and [weight]; [modifier] null is the default. */
@Composable
fun DetailRow(label: String, value: String, modifier: Modifier?, valueStyle: TextStyle, weight: FontWeight) {
    Row((modifier ?: Modifier).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = valueStyle, fontWeight = weight)
    }
}

/** The icon of an agent kind (kind 5). */
val ProviderKind.iconRes: Int get() = R.drawable.ic_stat_agent

/** The name of an agent kind (kind 5). */
val ProviderKind.labelRes: Int
    get() = when (this) {
        ProviderKind.OPEN_CODE -> R.string.chat_ui_agent_opencode
        ProviderKind.CLAUDE_CODE -> R.string.chat_ui_agent_claude
        ProviderKind.CODEX -> R.string.chat_ui_agent_codex
        ProviderKind.ANTIGRAVITY -> R.string.chat_ui_agent_antigravity
    }

/** ClosureAction kind 5 reads a download's progress (null while unknown) under this name: the renderer's download item. */
typealias FloatSettingHolder = ClaudeStreamParser

/** ClosureAction kind 8 builds a ScreenViewModel over the agent controller under this name. */
typealias ProviderSettings = app.agent.AgentController

/** A known progress, clamped into 0..1 by ClosureAction's last kind. */
class FloatSetting(val progress: Float)
