/*
 * Draws one small piece of UI picked by the integer kind, after casting the stored item to the
 * type that kind expects. Calling the instance runs invoke. It switches on kind: some kinds are
 * drawn inline, others are handed to private helper methods, and any unmatched kind falls through
 * to a download progress display. The renderer holds no mutable state of its own. Clicks and
 * selection go through objects passed in as the item, such as a MutableIntState for tabs, a
 * DiscoveryState for refresh or a ScreenViewModel for clearing errors. Kind and item must agree,
 * or the cast fails during composition.
 */
package app.ui.chat

import com.dalvaro.andcode.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale
import com.dalvaro.andcode.core.api.ConfiguredProvider
import com.dalvaro.andcode.core.api.OpenCodeCommand
import com.dalvaro.andcode.core.api.OpenCodeFileNode
import com.dalvaro.andcode.core.api.OpenCodeSkill
import com.dalvaro.andcode.core.api.QuestionPrompt
import com.dalvaro.andcode.core.api.RunRetry
import app.adb.discovery.DiscoveryLabels
import app.adb.discovery.DiscoveryState
import app.adb.discovery.GitHubReference
import app.settings2.AssistantUiState
import app.chat.ChatImageSource
import app.ui2.DrawerRecentSession
import app.files.FileStatus
import app.runtime.ClaudeStreamParser
import app.runtime.DetailItem
import app.runtime.ProviderKind
import app.settings.SettingOption
import app.settings.settingOptionLabels
import app.settings2.AccountSection
import app.settings2.ChatMessage
import app.settings2.LazyHeader
import app.settings2.ScreenViewModel
import app.settings2.SessionActivity
import app.settings2.SettingsLabels
import app.ui.ActionIcons
import app.models.PreviewModel
import app.ui.common.DetailRow
import app.audio.AssistantState
import app.ui.components.MenuEntry
import app.ui.icons.CommonIcons
import app.ui.icons.ExtraIcons
import app.ui.theme.OutputFontFamily
import app.ui.theme.SmallSpacing
import app.settings2.StatusBadge
import androidx.compose.material3.ExperimentalMaterial3Api

// Renders one of several row and list contents; [kind] selects which one and [item] holds its data.
class ComposableRenderer(
    private val kind: Int,
    private val item: Any?
) {
    /**
     * Shows the command name with a leading slash, so a name "build" reads "/build". The
     * description goes below it in a smaller, muted style.
     */
    @Composable
    private fun commandItem() {
        val command = item as OpenCodeCommand
        Column(modifier = Modifier.padding(14.dp)) {
            Text(text = "/${command.name}", fontWeight = FontWeight.SemiBold)
            // The let skips both the spacer and the text when the description is null, so a
            // command without one leaves no empty gap.
            command.description?.let {
                Spacer(modifier = Modifier.height(SmallSpacing))
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    /**
     * The name column takes the remaining width through weight(1f), which pushes the status badge
     * to the end of the row. The default model line appears only when it is set.
     */
    @Composable
    private fun providerItem() {
        val provider = item as ConfiguredProvider
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = provider.name, fontWeight = FontWeight.SemiBold)
                provider.defaultModelId?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The badge text and the flag passed to statusBadge both come from provider.connected,
            // so the label and the badge state always agree.
            val statusText = if (provider.connected) stringResource(R.string.chat_ui_connected) else stringResource(R.string.chat_ui_not_connected)
            StatusBadge(statusText, provider.connected)
        }
    }

    /**
     * Four tabs share one MutableIntState, and clicking a tab writes its index, 0 to 3. Compose
     * observes intValue, so the write recomposes every tab, and only the tab whose index equals
     * the value shows as selected. A value outside 0 to 3 leaves no tab selected. The tabs are
     * emitted straight into whatever layout composes this renderer.
     */
    @Composable
    private fun tabs() {
        val selectedTab = item as MutableIntState
        Tab(selected = selectedTab.intValue == 0, onClick = { selectedTab.intValue = 0 }, text = SettingsLabels.firstTab)
        Tab(selected = selectedTab.intValue == 1, onClick = { selectedTab.intValue = 1 }, text = SettingsLabels.secondTab)
        Tab(selected = selectedTab.intValue == 2, onClick = { selectedTab.intValue = 2 }, text = SettingsLabels.thirdTab)
        Tab(selected = selectedTab.intValue == 3, onClick = { selectedTab.intValue = 3 }, text = SettingsLabels.fourthTab)
    }

    /**
     * The name is cut to one line, the description to two and the location to one, each with an
     * ellipsis. The location uses the smaller label style.
     */
    @Composable
    private fun skillItem() {
        val skill = item as OpenCodeSkill
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                text = skill.name,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Each optional line and the spacer before it appear only when that field is non-null.
            skill.description?.let {
                Spacer(modifier = Modifier.height(SmallSpacing))
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Like the description, the location and its spacer are skipped entirely when null.
            skill.location?.let {
                Spacer(modifier = Modifier.height(SmallSpacing))
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }

    /**
     * Shows only the last path segment of the full name. For example, "org/tool" shows "tool", or
     * "tool •" when isCurrent() is true. A name without a slash is shown whole.
     */
    @Composable
    private fun repositoryItem() {
        val repository = item as Repository
        Text(text = repository.fullName.substringAfterLast('/') + if (repository.isCurrent()) " •" else "")
    }

    /**
     * A click calls refresh on the DiscoveryState passed in as the item. The button content comes
     * from DiscoveryLabels.
     */
    @Composable
    private fun discoveryButton() {
        val discovery = item as DiscoveryState
        TextButton(onClick = { discovery.refresh() }, content = DiscoveryLabels.actionButton)
    }

    /**
     * The node name is passed as the format argument of a string resource rather than shown alone.
     */
    @Composable
    private fun fileNameItem() {
        Text(text = stringResource(R.string.chat_ui_file_name, (item as OpenCodeFileNode).name))
    }

    /**
     * Builds one line from the reference's type, number and title. For example, type "issue",
     * number 42 and title "Crash" give "📎 issue #42: Crash", cut with an ellipsis when too long.
     */
    @Composable
    private fun referenceItem() {
        val attachment = item as GitHubReference
        Text(
            text = "📎 ${attachment.type} #${attachment.number}: ${attachment.title}",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Forwards label and value to DetailRow with the bodyLarge style and SemiBold weight, passing
     * null as its third argument.
     */
    @Composable
    private fun detailItem() {
        val detail = item as DetailItem
        DetailRow(detail.label, detail.value, null, MaterialTheme.typography.bodyLarge, FontWeight.SemiBold)
    }

    /**
     * The icon switches on the active flag, and the label takes the remaining width, cut to one
     * line.
     */
    @Composable
    private fun activityItem() {
        val option = item as SessionActivity
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both icon choices share the same size and muted tint, so only the shape changes with
            // the active flag.
            Icon(
                imageVector = if (option.active) ActionIcons.active else ExtraIcons.inactive,
                contentDescription = stringResource(R.string.chat_ui_cd_activity),
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = option.label,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Destructive entries tint both the icon and the title with the error colour. Other entries
     * use primary for the icon and onSurface for the title.
     */
    @Composable
    private fun menuEntryItem() {
        val entry = item as MenuEntry
        // The subtitle has no line limit and may wrap, so top alignment keeps the icon level with
        // the title rather than centred on the whole block.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                imageVector = entry.icon,
                contentDescription = stringResource(R.string.chat_ui_cd_menu_entry),
                tint = if (entry.isDestructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = entry.title,
                    color = if (entry.isDestructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium
                )
                Text(text = entry.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    /**
     * Being an operator lets callers compose the renderer as renderer(). Every branch casts item
     * without checking, so a null or mismatched item throws here. Kind 5 is the only branch whose
     * cast accepts null.
     */
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                val action = item as ClosureAction
                // With non-empty text, the text is shown as is. With empty text and
                // IdleActionStatus, an empty string is shown. With empty text and any other
                // status, the fallback resource string is shown.
                val text = if (action.text.isNotEmpty()) {
                    action.text
                } else {
                    if (action.status == IdleActionStatus) "" else stringResource(R.string.chat_ui_no_output)
                }
                // The test tag gives UI tests a fixed handle on this output text.
                Text(
                    text = text,
                    modifier = Modifier.testTag("project-action-output"),
                    fontFamily = OutputFontFamily,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            1 -> {
                val action = item as AssistantState
                // A spinner replaces the voice icon while the action is THINKING or SPEAKING.
                // Every other action shows the static icon with the same padding.
                if (action == AssistantState.THINKING || action == AssistantState.SPEAKING) {
                    CircularProgressIndicator(modifier = Modifier.padding(24.dp))
                } else {
                    Icon(
                        imageVector = CommonIcons.voice,
                        contentDescription = stringResource(R.string.chat_ui_cd_voice),
                        modifier = Modifier.padding(24.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
            // Stacks a header row, the attempt number formatted into a string resource, the
            // optional message and a closing label, with 6dp spacers between them.
            2 -> {
                val retry = item as RunRetry
                Column(modifier = Modifier.padding(14.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = ActionIcons.retry,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(text = stringResource(R.string.chat_ui_retry_title), fontWeight = FontWeight.Medium)
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = stringResource(R.string.chat_ui_retry_attempt, retry.attempt),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // The message and its spacer appear only when non-null. It is capped at four
                    // lines so a long error cannot stretch the row.
                    retry.message?.let {
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(text = it, overflow = TextOverflow.Ellipsis, maxLines = 4)
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = stringResource(R.string.chat_ui_retry_note),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            3 -> {
                val source = item as ChatImageSource
                Row(
                    modifier = Modifier.padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(imageVector = CommonIcons.attachment, contentDescription = null)
                    // When displayName is null, the source name is shown instead.
                    Text(
                        text = source.filename ?: source.url,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            4 -> {
                val helper = item as PreviewModel
                // Drops everything through the first "://" so the scheme is hidden. When the url
                // has no "://", substringAfter returns the whole string.
                Text(text = helper.url.substringAfter("://"), overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            5 -> {
                // A non-null kind supplies its own icon and label resources. For null, a fixed
                // image is drawn at the same 28dp size, so the box keeps its size either way.
                val providerKind = item as ProviderKind?
                Box(contentAlignment = Alignment.Center) {
                    if (providerKind != null) {
                        Icon(
                            painter = painterResource(providerKind.iconRes),
                            contentDescription = stringResource(providerKind.labelRes),
                            modifier = Modifier.size(28.dp)
                        )
                    } else {
                        Image(
                            painter = painterResource(R.drawable.chat_ui_agent_placeholder),
                            contentDescription = null,
                            modifier = Modifier.size(28.dp)
                        )
                    }
                }
            }
            6 -> {
                val node = item as DrawerRecentSession
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(text = stringResource(R.string.chat_ui_file_status_title))
                    // Only MODIFIED, DELETED, ADDED and RENAMED map to a status string. Any other
                    // status gives null, and no status line is drawn. The leading and trailing
                    // texts always appear.
                    val statusRes = when (node.status) {
                        FileStatus.MODIFIED -> R.string.chat_ui_file_modified
                        FileStatus.DELETED -> R.string.chat_ui_file_deleted
                        FileStatus.ADDED -> R.string.chat_ui_file_added
                        FileStatus.RENAMED -> R.string.chat_ui_file_renamed
                        else -> null
                    }
                    if (statusRes != null) {
                        Text(text = stringResource(statusRes), style = MaterialTheme.typography.bodyMedium)
                    }
                    Text(
                        text = stringResource(R.string.chat_ui_file_status_note),
                        modifier = Modifier.padding(top = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            7 -> {
                val prompt = item as QuestionPrompt
                Text(text = prompt.placeholder ?: stringResource(R.string.chat_ui_question_placeholder))
            }
            8 -> {
                // The row shows an indicator from LazyHeader, the state title in the labelLarge
                // style, then an AccountSection.
                val state = item as AssistantUiState
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val state2 = when (state.status.lowercase()) {
                        "permission" -> AssistantState.PERMISSION
                        "error" -> AssistantState.ERROR
                        "waiting" -> AssistantState.WAITING
                        "running" -> AssistantState.RUNNING
                        else -> AssistantState.IDLE
                    }
                    LazyHeader(state2)
                    Text(text = state.title, style = MaterialTheme.typography.labelLarge)
                    AccountSection("", null, 16)
                }
            }
            9 -> @OptIn(ExperimentalMaterial3Api::class) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The picker works on the caller's TimePickerState, so the selected time lives
                    // with whoever owns that state.
                    TimePicker(state = item as TimePickerState)
                }
            }
            10 -> {
                // NARROW gives the shortest form for the default locale, for example a single
                // letter such as "M" for MONDAY in English.
                Text(
                    text = (item as DayOfWeek).getDisplayName(TextStyle.NARROW, Locale.getDefault()),
                    maxLines = 1
                )
            }
            // The message label fills a format argument of a string resource.
            11 -> Text(text = stringResource(R.string.chat_ui_message_label, (item as ChatMessage).label))
            12 -> commandItem()
            13 -> providerItem()
            14 -> tabs()
            15 -> {
                val viewModel = item as ScreenViewModel
                // The bound reference calls resetState (clears the error) on this particular view model when the
                // button is clicked.
                TextButton(onClick = { viewModel.resetState() }, content = SettingsLabels.clearErrorButton)
            }
            16 -> skillItem()
            17 -> {
                // getValue throws NoSuchElementException when the option has no entry in
                // settingOptionLabels.
                Text(
                    text = stringResource(settingOptionLabels.getValue(item as SettingOption)),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            18 -> repositoryItem()
            19 -> discoveryButton()
            20 -> fileNameItem()
            21 -> referenceItem()
            22 -> detailItem()
            23 -> activityItem()
            24 -> menuEntryItem()
            else -> {
                // Every kind outside 0 to 24, negative values included, lands here and expects a
                // ClaudeStreamParser. The row shows the completed and total counts plus a detail
                // line.
                val download = item as ClaudeStreamParser
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(imageVector = CommonIcons.download, contentDescription = stringResource(R.string.chat_ui_cd_download))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.chat_ui_download_count, download.completed, download.total),
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(text = download.detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // The spacer and the progress bar sit outside the Row, so they are emitted into
                // the caller's layout below it.
                Spacer(modifier = Modifier.height(10.dp))
                val progress = download.progress
                // A null progress gives an indeterminate bar and no percentage text.
                if (progress == null) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else {
                    // The lambda reads download.progress again each time it is drawn, falling back
                    // to 0 if the value has since become null.
                    LinearProgressIndicator(
                        progress = { download.progress ?: 0f },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The percentage is clamped and truncated. A progress of 0.456 gives "45%",
                    // 1.3 is clamped to "100%" and -0.2 to "0%".
                    Text(
                        text = "${(progress.coerceIn(0f, 1f) * 100).toInt()}%",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
