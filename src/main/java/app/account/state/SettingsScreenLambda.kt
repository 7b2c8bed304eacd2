/*
 * Routes one Function3 object to one of many Compose bodies, or to a permission-reply callback,
 * chosen by the integer kind fixed at construction. Each composable branch casts the first
 * argument to its receiver scope. It passes the second and third arguments, the Composer and
 * change flags, through runComposable. The two captures, primary and secondary, are cast to
 * whatever that branch expects. A kind paired with mismatched captures therefore fails with a
 * ClassCastException when invoked, not when built. Kind 6 is the only non-composable branch: its
 * three arguments are a request id, a PermissionChoice and a flag.
 */
package app.account.state

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.account.ui.SettingsContent
import app.chat.ChatError
import app.chat.ChatTabs
import app.chat.ChatTopBarIcons
import app.chat.MenuOption
import app.chat.MenuOptionLabel
import app.chat.PermissionModes
import app.chat.RunSettings
import app.chat.RunSettingsActions
import app.chat.ShareAction
import app.chat.ToolCallItem
import app.chat.TruncatedText
import app.chat.TruncationNotice
import app.chat.sheet.AgentPicker
import app.chat.sheet.EffortLevel
import app.chat.sheet.OptionRow
import app.chat.sheet.SectionDivider
import app.chat.sheet.SectionTitle
import app.chat.sheet.SwitchRow
import app.chat.sheet.modelLabel
import app.chat.sheet.optionGroup
import app.chat.tools.ToolStatusBadge
import app.chat.tools.toolIcon
import app.chat.tools.toolKindOf
import app.chat.truncateForDisplay
import app.haptics.PermissionHaptics
import app.haptics.PermissionReply
import app.permissions.PermissionChoice
import app.permissions.ui.PermissionButtonLabels
import app.sessions.SelectionBarIcons
import app.sessions.SelectionUiState
import app.sessions.SessionMenuItem
import app.sessions.SessionMenuState
import app.settings.PreferenceSection
import app.settings.PreferenceState
import app.ui.components.AboutRows
import app.ui.components.CopyIconButton
import app.ui.components.MenuActionItem
import app.ui.components.RadioRow
import app.ui.components.SettingsCard
import app.ui.components.SettingsScaffoldIcons
import app.ui.components.SettingsSection
import app.ui.components.copyToClipboard
import app.ui.components.effortLabel
import app.ui.theme.DiffColors
import app.ui.theme.Dimens
import app.ui.theme.MonoFontFamily
import app.usage.UsageCardContent
import app.usage.UsageIcons
import app.usage.UsageState
import app.usage.UsageUiState
import com.dalvaro.andcode.core.api.PermissionRequest
import com.dalvaro.andcode.core.api.PullRequestStatus

/**
 * Runs a composable body with the composer and change flags this function object was invoked with;
 * composable lambdas compile to functions taking the composer and the flags as extra arguments.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> runComposable(scope: T, composer: Any?, changed: Any?, body: @Composable (T) -> Unit) {
    (body as (T, Composer, Int) -> Unit)(scope, composer as Composer, (changed as Number).toInt())
}

/** One function object for several screen lambdas; [kind] picks the body, [primary] and [secondary] are its captures. */
@Suppress("UNCHECKED_CAST")
class SettingsScreenLambda(
    val primary: Any?,
    val kind: Int,
    val secondary: Any?,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Every branch yields Unit: runComposable returns Unit and kind 6 ends with an explicit Unit,
     * so the Any result is always Unit. A kind outside 0 to 18 is not rejected; it reaches the
     * else branch, which expects a SessionMenuState and a dismiss callback as captures.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any =
        when (kind) {
            // Settings screen body. The scaffold's inner padding is applied first so content
            // clears the bars, then a further 20.dp inset on every side. Primary is the UI state
            // and secondary the actions object.
            0 -> runComposable(p1 as PaddingValues, p2, p3) { padding ->
                SettingsContent(
                    primary as SettingsUiState,
                    secondary as SettingsActions,
                    Modifier.padding(padding).padding(20.dp),
                )
            }
            1 -> runComposable(p1 as ColumnScope, p2, p3) {
                // Permission request card: primary is the request to show and secondary receives
                // the PermissionChoice the user taps.
                val request = primary as PermissionRequest
                val onResponse = secondary as (PermissionChoice) -> Unit
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The lock icon carries a string resource as its content description, so
                        // accessibility services announce it instead of skipping it.
                        Icon(Icons.Filled.Lock, stringResource(2131755303))
                        Spacer(Modifier.padding(horizontal = 5.dp))
                        Text(request.permission, fontWeight = FontWeight.SemiBold)
                    }
                    // Each pattern gets its own monospace line. An empty patterns list shows no
                    // lines and leaves only the header row and the buttons.
                    for (pattern in request.patterns) {
                        Text(pattern, fontFamily = MonoFontFamily, style = MaterialTheme.typography.bodySmall)
                    }
                    // Buttons stack at full width in falling emphasis: filled for a one-time
                    // allow, outlined for deny, plain text for always allow.
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = { onResponse(PermissionChoice.ONCE) },
                            modifier = Modifier.fillMaxWidth(),
                            content = PermissionButtonLabels.allow,
                        )
                        OutlinedButton(
                            onClick = { onResponse(PermissionChoice.REJECT) },
                            modifier = Modifier.fillMaxWidth(),
                            content = PermissionButtonLabels.deny,
                        )
                        // The always-allow button is offered only when the request permits it, so
                        // ALWAYS can reach onResponse from this card only for such requests.
                        if (request.canAlwaysAllow) {
                            TextButton(
                                onClick = { onResponse(PermissionChoice.ALWAYS) },
                                modifier = Modifier.fillMaxWidth(),
                                content = PermissionButtonLabels.alwaysAllow,
                            )
                        }
                    }
                }
            }
            2 -> runComposable(p1 as ColumnScope, p2, p3) {
                // Collapsible thinking block: primary supplies the text and its truncation flag,
                // secondary is the expanded state. This body only reads the state and never writes
                // it.
                val thinking = primary as TruncatedText
                val expanded = secondary as MutableState<Boolean>
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.Psychology,
                            stringResource(2131755311),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.padding(horizontal = 4.dp))
                        Text(
                            stringResource(2131756119),
                            Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // The chevron mirrors the state: ExpandLess while open, ExpandMore while
                        // closed.
                        Icon(
                            if (expanded.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                            stringResource(2131755283),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Text and truncation notice exist only while expanded; collapsed, the card is
                    // just the header row.
                    if (expanded.value) {
                        Spacer(Modifier.height(6.dp))
                        // A blank thinking text, whitespace included, is swapped for a placeholder
                        // string resource, so the expanded block never shows as empty.
                        val text = if (thinking.text.isBlank()) stringResource(2131756120) else thinking.text
                        // Content text direction takes its direction from the text itself, so
                        // right-to-left reasoning lays out correctly inside a left-to-right
                        // screen.
                        Text(
                            text,
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                                textDirection = TextDirection.Content,
                            ),
                        )
                        // The notice follows the text only when TruncatedText reports that part of
                        // it was cut.
                        if (thinking.isTruncated) {
                            TruncationNotice()
                        }
                    }
                }
            }
            3 -> runComposable(p1 as ColumnScope, p2, p3) {
                // Tool call card: primary is the call with its name, summary, status, input,
                // output and error, and secondary is its expanded state.
                val call = primary as ToolCallItem
                val expanded = secondary as MutableState<Boolean>
                Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon is found in two steps: the tool name maps to a kind, and the
                        // kind maps to an icon.
                        Icon(
                            toolIcon(toolKindOf(call.name)),
                            stringResource(2131755352),
                            Modifier.size(15.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        // Weight with fill false lets name and summary share the row while each
                        // shrinks to its own content. Both are held to a single line so the header
                        // keeps one height.
                        Text(
                            call.name,
                            Modifier.weight(1f, fill = false),
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The summary is optional; when present it is cut with an ellipsis rather
                        // than wrapping.
                        val summary = call.summary
                        if (summary != null) {
                            Text(
                                summary,
                                Modifier.weight(1f, fill = false),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Status badge and chevron show in both states, so a collapsed card still
                        // reports progress.
                        ToolStatusBadge(call.status)
                        Icon(
                            if (expanded.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                            stringResource(2131755283),
                            Modifier.size(18.dp),
                        )
                    }
                    if (expanded.value) {
                        val input = call.input
                        if (input != null) {
                            // Keyed on the input string, the truncation is recomputed only when
                            // the input changes. Because the block sits inside the expanded check,
                            // collapsing drops the remembered value and the next expansion
                            // computes it again.
                            val shownInput = remember(input) { truncateForDisplay(input) }
                            Spacer(Modifier.height(8.dp))
                            Text(
                                stringResource(2131756517),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // Horizontal scrolling gives the text unbounded width, so long lines
                            // stay unwrapped and scroll sideways. Left-to-right direction is
                            // forced for this monospace input.
                            Text(
                                shownInput.text,
                                Modifier.fillMaxWidth()
                                    .horizontalScroll(rememberScrollState())
                                    .padding(vertical = 4.dp),
                                fontFamily = MonoFontFamily,
                                style = MaterialTheme.typography.bodySmall.copy(textDirection = TextDirection.Ltr),
                            )
                            if (shownInput.isTruncated) {
                                TruncationNotice()
                            }
                        }
                        val output = call.output
                        if (output != null) {
                            Spacer(Modifier.height(6.dp))
                            // The label is read once and used twice: as the visible heading and as
                            // the argument to the copy button's formatted description.
                            val outputLabel = stringResource(2131756518)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    outputLabel,
                                    Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                // The copy button copies the output string exactly as held by the
                                // call, which is also what is shown below.
                                CopyIconButton(
                                    onClick = { copyToClipboard(output) },
                                    modifier = Modifier.size(32.dp),
                                    contentDescription = stringResource(2131756516, outputLabel),
                                    iconSize = 16.dp,
                                )
                            }
                            // Height is capped at 240.dp before verticalScroll, so the viewport is
                            // bounded and longer output scrolls inside it instead of growing the
                            // card. Horizontal scroll keeps lines unwrapped.
                            Text(
                                output,
                                Modifier.fillMaxWidth()
                                    .heightIn(max = 240.dp)
                                    .verticalScroll(rememberScrollState())
                                    .horizontalScroll(rememberScrollState())
                                    .padding(vertical = 4.dp),
                                fontFamily = MonoFontFamily,
                                style = MaterialTheme.typography.bodySmall.copy(textDirection = TextDirection.Content),
                            )
                            // Output is shown without truncateForDisplay, so its truncation note
                            // depends only on the call's own outputTruncated flag.
                            if (call.outputTruncated) {
                                Text(
                                    stringResource(2131756519),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        val error = call.error
                        if (error != null) {
                            // Error text is truncated for display and remembered by the error
                            // string, the same way the input is handled above.
                            val shownError = remember(error) { truncateForDisplay(error) }
                            Spacer(Modifier.height(6.dp))
                            // The error colour sets the error apart from ordinary output while
                            // keeping the monospace font.
                            Text(
                                shownError.text,
                                color = MaterialTheme.colorScheme.error,
                                fontFamily = MonoFontFamily,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            if (shownError.isTruncated) {
                                TruncationNotice()
                            }
                        }
                    }
                }
            }
            4 -> runComposable(p1 as ColumnScope, p2, p3) {
                // Dropdown body: primary is the options to list and secondary is called with the
                // option picked.
                val options = primary as List<MenuOption>
                val onSelect = secondary as (MenuOption) -> Unit
                Column(Modifier.padding(vertical = 4.dp)) {
                    for (option in options) {
                        // A label resource takes precedence; the plain label is used only when
                        // labelRes is null.
                        val label = option.labelRes?.let { stringResource(it) } ?: option.label
                        // A click only forwards the option. Nothing here closes the menu.
                        DropdownMenuItem(
                            text = { MenuOptionLabel(option, label) },
                            onClick = { onSelect(option) },
                        )
                    }
                }
            }
            5 -> runComposable(p1 as RowScope, p2, p3) {
                // Top bar actions: a details button that sets the shared flag and a settings
                // button that calls primary.
                val leading = primary as () -> Unit
                val detailsVisible = secondary as MutableState<Boolean>
                IconButton(
                    onClick = remember { { detailsVisible.value = true } },
                    content = ChatTopBarIcons.details,
                )
                // The settings callback is passed as is, so each click calls primary directly.
                IconButton(onClick = leading, content = ChatTopBarIcons.settings)
            }
            6 -> {
                // The three invoke arguments are the reply itself here: request id, chosen
                // response and a flag, in that order.
                val id = p1 as String
                val response = p2 as PermissionChoice
                val disable = p3 as Boolean
                val haptics = primary as PermissionHaptics
                // Only REJECT maps to the reject haptic; ONCE and ALWAYS both map to CONFIRM. For
                // example, tapping always allow plays the confirm pattern and then forwards
                // ALWAYS.
                val reply = if (response == PermissionChoice.REJECT) PermissionReply.REJECT else PermissionReply.CONFIRM
                // Haptic feedback fires before the reply is handed on.
                haptics.perform(reply)
                val onReply = secondary as (String, PermissionChoice, Boolean) -> Unit
                // All three arguments go to the captured callback unchanged; only the haptic
                // choice is derived from them.
                onReply(id, response, disable)
                // An explicit Unit is needed because this branch does not end in runComposable.
                Unit
            }
            7 -> runComposable(p1 as ColumnScope, p2, p3) {
                // Error card: primary may hold a pair of string resource ids, the first for the
                // title and the second for the body. When primary is null, a fixed title resource
                // and the ChatError message in secondary are used instead.
                val messages = primary as Pair<Int, Int>?
                Column(Modifier.padding(14.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has no content description because the title text beside it
                        // already names the error.
                        Icon(Icons.Filled.Error, null, tint = MaterialTheme.colorScheme.error)
                        Text(
                            stringResource(messages?.first ?: 2131755644),
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // Secondary is read only when primary is null. With a pair present, secondary
                    // is never cast and may hold anything.
                    val message = if (messages != null) stringResource(messages.second) else (secondary as ChatError).message
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = LocalTextStyle.current.copy(textDirection = TextDirection.Content),
                    )
                }
            }
            8 -> runComposable(p1 as ColumnScope, p2, p3) {
                // Modifier order matters: the scroll sits outside the navigation bar and sheet
                // padding, so those insets become part of the scrolled content and the last row
                // can scroll clear of the bar. The test tag lets UI tests find the sheet.
                Column(
                    Modifier.fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .navigationBarsPadding()
                        .padding(horizontal = Dimens.sheetHorizontal)
                        .padding(bottom = Dimens.sheetBottom)
                        .testTag("chat-run-settings-sheet"),
                ) {
                    // Heading semantics let screen readers jump straight to the sheet title.
                    Text(
                        stringResource(2131756175),
                        Modifier.semantics { heading() },
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(Dimens.sectionGap))
                    val settings = primary as RunSettings
                    val permissionModes: PermissionModes? = settings.permissionModes
                    val actions = secondary as RunSettingsActions
                    // When permission modes exist they take the place of the agent picker and the
                    // auto-accept switch entirely; the two sets never appear together.
                    if (permissionModes != null) {
                        SectionTitle(stringResource(2131755464))
                        Column(Modifier.optionGroup()) {
                            for (mode in permissionModes.modes) {
                                // Each row's test tag is built from the mode id, so a mode with id
                                // "auto" gets "chat-permission-mode-auto". Selection compares the
                                // mode id with selectedId.
                                OptionRow(
                                    stringResource(mode.labelRes),
                                    mode.id == permissionModes.selectedId,
                                    { permissionModes.onSelect(mode.id) },
                                    "chat-permission-mode-" + mode.id,
                                )
                            }
                        }
                    } else {
                        AgentPicker(settings, actions)
                        // The auto-accept switch is shown only when the settings mark it as
                        // available.
                        if (settings.autoAcceptAvailable) {
                            SwitchRow(
                                stringResource(2131755376),
                                stringResource(2131756171),
                                settings.autoAccept,
                                actions.onAutoAcceptChange,
                                "chat-auto-accept",
                            )
                        }
                    }
                    val models = settings.models
                    // An empty model list hides the whole section, including its default row and
                    // divider.
                    if (models.isNotEmpty()) {
                        SectionDivider()
                        SectionTitle(stringResource(2131756174))
                        Column(Modifier.optionGroup()) {
                            val defaultLabel = stringResource(2131756172)
                            val selectedModel = settings.selectedModel
                            // The default row is selected exactly when selectedModel is null, and
                            // choosing it sends null.
                            OptionRow(defaultLabel, selectedModel == null, { actions.onModelSelected(null) })
                            for (model in models) {
                                // A model row is selected when it equals selectedModel, so two
                                // equal entries would both appear selected.
                                OptionRow(modelLabel(model), selectedModel == model, { actions.onModelSelected(model) })
                            }
                        }
                    }
                    // The fast mode switch and its divider appear only when fast mode is
                    // available.
                    if (settings.fastModeAvailable) {
                        SectionDivider()
                        val description = settings.fastModeDescription
                        // A null or blank description becomes null, so the switch row gets no
                        // empty subtitle line.
                        SwitchRow(
                            stringResource(2131755285),
                            if (description == null || description.isBlank()) null else description,
                            settings.fastMode,
                            actions.onFastModeChange,
                            "chat-fast-mode",
                        )
                    }
                    val effortLevels: List<EffortLevel> = settings.effortLevels
                    if (effortLevels.isNotEmpty()) {
                        SectionDivider()
                        SectionTitle(stringResource(2131755333))
                        Column(Modifier.optionGroup()) {
                            val defaultLabel = stringResource(2131756471)
                            val selectedEffort = settings.selectedEffort
                            // The default row is selected whenever selectedEffort matches no
                            // level, which includes null and any id missing from the list. With
                            // levels low and high and a selected id of medium, only the default
                            // row shows as selected.
                            OptionRow(
                                defaultLabel,
                                effortLevels.none { it.id == selectedEffort },
                                { actions.onEffortSelected(null) },
                            )
                            for (level in effortLevels) {
                                // Each level row is selected by id equality and sends that id when
                                // chosen.
                                OptionRow(
                                    effortLabel(level),
                                    level.id == selectedEffort,
                                    { actions.onEffortSelected(level.id) },
                                )
                            }
                        }
                    }
                }
            }
            9 -> runComposable(p1 as RowScope, p2, p3) {
                // Pull request diff summary: primary gives the addition and deletion counts, and
                // secondary the colours for each.
                Text(
                    stringResource(2131756018),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                )
                val status = primary as PullRequestStatus
                val diffColors = secondary as DiffColors
                // The count is joined to its sign, so 12 additions shows as "+12" in the added
                // colour.
                Text(
                    "+" + status.additions,
                    color = diffColors.added,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    "-" + status.deletions,
                    color = diffColors.removed,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            10 -> runComposable(p1 as RowScope, p2, p3) {
                // The clear button appears only while at least one item is selected; clicking it
                // calls secondary.
                if ((primary as SelectionUiState).selected.isNotEmpty()) {
                    IconButton(onClick = secondary as () -> Unit, content = SelectionBarIcons.clear)
                }
            }
            11 -> runComposable(p1 as LazyItemScope, p2, p3) {
                // About section inside a lazy list: primary and secondary are the two strings
                // passed to AboutRows, in that order.
                SettingsSection(stringResource(2131755191)) {
                    AboutRows(primary as String, secondary as String)
                }
            }
            12 -> runComposable(p1 as RowScope, p2, p3) {
                // Add button: primary is the dialog's visibility flag and secondary its text field
                // state.
                val dialogVisible = primary as MutableState<Boolean>
                val input = secondary as MutableState<String>
                IconButton(
                    onClick = remember {
                        {
                            // The input is reset before the dialog opens, so the dialog always
                            // starts empty, never with text left from an earlier entry.
                            input.value = ""
                            dialogVisible.value = true
                        }
                    },
                    content = SettingsScaffoldIcons.add,
                )
            }
            13 -> runComposable(p1 as LazyItemScope, p2, p3) {
                // Default row at the top of a choice list: primary is the current choice and
                // secondary is called with the new one.
                val label = stringResource(2131756471)
                val selected = primary as String?
                val onSelect = secondary as (String?) -> Unit
                // Null means no explicit choice, so this row is selected on null and sends null
                // when tapped.
                RadioRow(label, selected == null, { onSelect(null) })
                // A divider separates the default row from the entries that follow it.
                HorizontalDivider()
            }
            14 -> runComposable(p1 as LazyItemScope, p2, p3) {
                // Preference section: primary is the state to show and secondary receives updated
                // state.
                PreferenceSection(primary as PreferenceState, secondary as (PreferenceState) -> Unit)
            }
            15 -> runComposable(p1 as ColumnScope, p2, p3) {
                // Share menu: primary receives the chosen action and secondary is the menu's
                // expanded flag.
                val onAction = primary as (ShareAction) -> Unit
                val expanded = secondary as MutableState<Boolean>
                MenuActionItem(2131755649, Icons.Filled.Share) {
                    // Each item closes the menu first and then forwards its action, so the menu is
                    // already closing when the action runs.
                    expanded.value = false
                    onAction(ShareAction.SHARE)
                }
                MenuActionItem(2131755648, Icons.Filled.ContentCopy) {
                    expanded.value = false
                    onAction(ShareAction.COPY_LINK)
                }
                MenuActionItem(2131755554, Icons.Filled.Delete) {
                    expanded.value = false
                    onAction(ShareAction.DELETE)
                }
            }
            16 -> runComposable(p1 as LazyItemScope, p2, p3) {
                SettingsCard {
                    // Usage card: primary is the usage state and secondary the expanded flag that
                    // UsageCardContent reads.
                    UsageCardContent(primary as UsageState, secondary as MutableState<Boolean>)
                }
            }
            17 -> runComposable(p1 as BoxWithConstraintsScope, p2, p3) { scope ->
                val tabs = primary as List<Any?>
                // Every tab gets an equal share of the available width; 360.dp across 3 tabs gives
                // 120.dp each.
                val tabWidth = scope.maxWidth / tabs.size
                val selectedTab = secondary as MutableIntState
                // The selected index comes from the shared int state, so the tab indicator tracks
                // every write to it.
                TabRow(selectedTabIndex = selectedTab.intValue) {
                    ChatTabs(tabs, tabWidth, selectedTab)
                }
            }
            18 -> runComposable(p1 as LazyItemScope, p2, p3) {
                // Usage header: title and subtitle fill the row and a refresh button sits at the
                // end.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(2131756695),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        Text(stringResource(2131756694), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Refresh is disabled while a refresh is running, so this button cannot start
                    // a second one; a click calls primary.
                    IconButton(
                        onClick = primary as () -> Unit,
                        enabled = !(secondary as UsageUiState).isRefreshing,
                        content = UsageIcons.refresh,
                    )
                }
            }
            else -> runComposable(p1 as ColumnScope, p2, p3) {
                // Session menu: primary supplies the session actions and the archived flag, and
                // secondary dismisses the menu.
                val menu = primary as SessionMenuState
                val onDismiss = secondary as () -> Unit
                // The archive item's label switches between two resources on isArchived, while its
                // icon stays the same.
                SessionMenuItem(
                    Icons.Filled.Archive,
                    stringResource(if (menu.isArchived) 2131755631 else 2131755610),
                    onClick = {
                        onDismiss()
                        menu.onToggleArchive()
                    },
                )
                // As with every item here, the menu is dismissed before the session action runs.
                SessionMenuItem(
                    Icons.Filled.Edit,
                    stringResource(2131756146),
                    onClick = {
                        onDismiss()
                        menu.onRename()
                    },
                )
                SessionMenuItem(
                    Icons.Filled.Checklist,
                    stringResource(2131756328),
                    onClick = {
                        onDismiss()
                        menu.onSelect()
                    },
                )
                SessionMenuItem(
                    Icons.Filled.Info,
                    stringResource(2131755601),
                    onClick = {
                        onDismiss()
                        menu.onShowDetails()
                    },
                )
                // Only delete is marked destructive, which gives it distinct styling among the
                // items.
                SessionMenuItem(
                    Icons.Filled.Delete,
                    stringResource(2131755560),
                    destructive = true,
                    onClick = {
                        onDismiss()
                        menu.onDelete()
                    },
                )
            }
        }
}
