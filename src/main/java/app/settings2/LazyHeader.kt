/*
 * The rows the settings screens are built from (a label-value row, a tappable row with icon and
 * optional subtitle and trailing content, a row with a switch, a spacer and a titled section),
 * the setters of the boolean states that open their dialogs, and render, the app settings page:
 * links to the other settings pages, the device-control and privacy switches, the appearance and
 * chat choices and the auto-archive rules, each shown with its current value and handed back to
 * its setter. Choices open a list dialog, sizes and counts a slider dialog (SizeLabelContent). The
 * notification, analytics and idle-stop switches are InsightsSettingsContent's section; the version
 * rows are AboutContent's.
 */
package app.settings2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.settings.AppSettings
import com.dalvaro.andcode.R

object LazyHeader {
    /** A label with its value; [onClick] runs on a tap. */
    @Composable
    operator fun invoke(icon: ImageVector, title: String, value: String, onClick: () -> Any?) {
        item(icon, title, value, null, onClick)
    }

    /** A dot in the colour of the assistant's state (ComposableRenderer kind 8). */
    @Composable
    operator fun invoke(state: app.audio.AssistantState) {
        val color = when (state) {
            app.audio.AssistantState.ERROR -> MaterialTheme.colorScheme.error
            app.audio.AssistantState.PERMISSION, app.audio.AssistantState.WAITING -> MaterialTheme.colorScheme.tertiary
            app.audio.AssistantState.IDLE -> MaterialTheme.colorScheme.outline
            else -> MaterialTheme.colorScheme.primary
        }
        androidx.compose.foundation.layout.Box(
            Modifier.size(10.dp).background(color, androidx.compose.foundation.shape.CircleShape)
        )
    }

    @JvmStatic
    @Composable
    fun item(
        icon: ImageVector,
        title: String,
        subtitle: String? = null,
        trailing: (@Composable () -> Unit)? = null,
        onClick: () -> Any?,
    ) {
        Row(
            Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                if (subtitle != null) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            trailing?.invoke()
        }
    }

    @JvmStatic
    @Composable
    fun toggleItem(
        icon: ImageVector,
        title: String,
        checked: Boolean,
        onCheckedChange: (Boolean) -> Any?,
        subtitle: String? = null,
    ) {
        item(icon, title, subtitle, { Switch(checked, { onCheckedChange(it) }, Modifier.testTag(title)) }) { onCheckedChange(!checked) }
    }

    @JvmStatic
    @Composable
    fun spacer(size: Int = 0) {
        Spacer(Modifier.height((if (size > 0) size else 4).dp))
    }

    /** The spacer in the form the Java sections call it (changed, composer). */
    @JvmStatic
    fun spacer(changed: Int, composer: androidx.compose.runtime.Composer) {
        (gapRow as androidx.compose.runtime.internal.ComposableLambda).invoke(composer, changed)
    }

    private val gapRow: @Composable () -> Unit = { spacer() }

    /** A titled section whose content is a composable lambda instance (SpeechContentLambda's rows). */
    @Composable
    operator fun invoke(text: String, content: androidx.compose.runtime.internal.ComposableLambda) {
        SettingsSection(text) { content.invoke(this, androidx.compose.runtime.currentComposer, 0) }
    }

    @JvmStatic
    @Composable
    fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Text(
                title,
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            content()
        }
    }

    @JvmStatic
    fun setOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    @JvmStatic
    fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    @JvmStatic
    fun setVisible(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    /** A choice among [options]; the current one is ticked in the dialog. */
    @Composable
    private fun choiceItem(icon: ImageVector, title: String, value: String, options: List<String>, onSelect: (String) -> Any?) {
        val open = remember { mutableStateOf(false) }
        item(icon, title, value) { setOpen(open, true) }
        if (open.value) {
            AlertDialog(
                onDismissRequest = { setOpen(open, false) },
                title = { Text(title) },
                text = {
                    Column {
                        options.forEach { option ->
                            Row(
                                Modifier.fillMaxWidth().selectable(option == value) { onSelect(option); setOpen(open, false) }.padding(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(option == value, onClick = null)
                                Text(option, Modifier.padding(start = 12.dp))
                            }
                        }
                    }
                },
                confirmButton = { TextButton({ setOpen(open, false) }) { Text(stringResource(R.string.settings_close)) } },
            )
        }
    }

    /** A number set with SizeLabelContent's slider of [variant] and stored when confirmed. */
    @Composable
    private fun sizeItem(icon: ImageVector, title: String, value: Int, shown: String, variant: Int, onChange: (Int) -> Any?) {
        val open = remember { mutableStateOf(false) }
        item(icon, title, shown) { setOpen(open, true) }
        if (open.value) {
            val size = remember { mutableFloatStateOf(value.toFloat()) }
            AlertDialog(
                onDismissRequest = { setOpen(open, false) },
                title = { Text(title) },
                text = { SizeLabelContent(variant, size) },
                confirmButton = {
                    TextButton({ onChange(size.floatValue.toInt()); setOpen(open, false) }) { Text(stringResource(R.string.settings_save)) }
                },
                dismissButton = { TextButton({ setOpen(open, false) }) { Text(stringResource(R.string.settings_cancel)) } },
            )
        }
    }

    private fun options(key: String): List<String> = AppSettings.requireDescriptor(key).options

    /**
     * The app settings page. Each value comes with the setter it is handed back to; the links
     * open the other settings pages. [dense] narrows the sections' spacing.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @JvmStatic
    @Composable
    fun render(
        advancedEnabled: Boolean,
        notificationsEnabled: Boolean,
        onNotificationsChange: (Any?) -> Any?,
        analyticsEnabled: Boolean,
        onAnalyticsChange: (Boolean) -> Any?,
        idleStopEnabled: Boolean,
        onIdleStopChange: (Boolean) -> Any?,
        appVersion: String,
        onClose: () -> Any?,
        onOpenAssistant: () -> Any?,
        onOpenVoice: () -> Any?,
        onOpenOpenCode: () -> Any?,
        onOpenAccount: () -> Any?,
        accountStatus: Any?,
        onOpenGitHub: () -> Any?,
        onOpenLocalRuntime: () -> Any?,
        onOpenGuestBrowser: () -> Any?,
        guestBrowserAgentControl: Boolean,
        onGuestBrowserAgentControlChange: (Boolean) -> Any?,
        androidDeviceControl: Boolean,
        onAndroidDeviceControlChange: (Boolean) -> Any?,
        androidApkInstall: Boolean,
        onAndroidApkInstallChange: (Boolean) -> Any?,
        onOpenDeviceControlSettings: () -> Any?,
        onOpenInstallSettings: () -> Any?,
        onOpenRemoteConnection: () -> Any?,
        onOpenWorkspaces: () -> Any?,
        onSignOut: () -> Any?,
        onOpenMcp: () -> Any?,
        onOpenServerInfo: () -> Any?,
        onOpenLegal: () -> Any?,
        theme: String,
        onThemeChange: (String) -> Any?,
        language: String,
        onLanguageChange: (String) -> Any?,
        uiFontSize: Int,
        onUiFontSizeChange: (Int) -> Any?,
        codeFontSize: Int,
        onCodeFontSizeChange: (Int) -> Any?,
        syntaxTheme: String,
        onSyntaxThemeChange: (String) -> Any?,
        hapticsEnabled: Boolean,
        onHapticsChange: (Boolean) -> Any?,
        dense: Boolean = false,
        toolCallDetailLevel: String,
        onToolCallDetailLevelChange: (String) -> Any?,
        autoExpandReasoning: Boolean,
        onAutoExpandReasoningChange: (Boolean) -> Any?,
        sendBehavior: String,
        onSendBehaviorChange: (String) -> Any?,
        enterToSend: Boolean,
        onEnterToSendChange: (Boolean) -> Any?,
        onOpenAgentInstructions: () -> Any?,
        onOpenProjectActions: () -> Any?,
        autoArchiveStaleEnabled: Boolean,
        onAutoArchiveStaleEnabledChange: (Boolean) -> Any?,
        autoArchiveStaleDays: Int,
        onAutoArchiveStaleDaysChange: (Int) -> Any?,
        autoArchiveMaxSessionsEnabled: Boolean,
        onAutoArchiveMaxSessionsEnabledChange: (Boolean) -> Any?,
        autoArchiveMaxSessions: Int,
        onAutoArchiveMaxSessionsChange: (Int) -> Any?,
        permissionsGranted: Boolean,
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.settings_title)) },
                    navigationIcon = {
                        IconButton({ onClose() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.settings_back)) }
                    },
                )
            },
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                val gap = if (dense) 0 else 8
                // Notifications, usage analytics, the idle stop of the local runtime, and the links to
                // the chats (the drawer) and the system's assistant settings.
                InsightsSettingsContent(notificationsEnabled, onNotificationsChange, analyticsEnabled, onAnalyticsChange, idleStopEnabled,
                    onIdleStopChange, onClose, onOpenAssistant).invoke(androidx.compose.runtime.currentComposer, 0)
                spacer(gap)
                SettingsSection(stringResource(R.string.settings_section_agents)) {
                    item(Icons.Filled.Person, stringResource(R.string.settings_account), accountStatus?.toString(), onClick = onOpenAccount)
                    item(Icons.Filled.Phone, stringResource(R.string.settings_voice), onClick = onOpenVoice)
                    item(Icons.Filled.Build, stringResource(R.string.settings_agent_opencode), onClick = onOpenOpenCode)
                    item(Icons.Filled.Edit, stringResource(R.string.settings_agent_instructions), onClick = onOpenAgentInstructions)
                    item(Icons.AutoMirrored.Filled.List, stringResource(R.string.settings_project_actions), onClick = onOpenProjectActions)
                    item(Icons.Filled.Settings, stringResource(R.string.settings_mcp), onClick = onOpenMcp)
                    item(Icons.Filled.Share, stringResource(R.string.settings_github), onClick = onOpenGitHub)
                }
                spacer(gap)
                SettingsSection(stringResource(R.string.settings_section_runtimes)) {
                    item(Icons.Filled.Home, stringResource(R.string.settings_local_runtime), onClick = onOpenLocalRuntime)
                    item(Icons.AutoMirrored.Filled.Send, stringResource(R.string.settings_remote_connection), onClick = onOpenRemoteConnection)
                    item(Icons.Filled.Star, stringResource(R.string.settings_workspaces), onClick = onOpenWorkspaces)
                    item(Icons.Filled.Info, stringResource(R.string.settings_server_info), onClick = onOpenServerInfo)
                }
                spacer(gap)
                SettingsSection(stringResource(R.string.settings_section_device)) {
                    item(Icons.Filled.Home, stringResource(R.string.settings_guest_browser), onClick = onOpenGuestBrowser)
                    toggleItem(Icons.Filled.Lock, stringResource(R.string.settings_guest_browser_control), guestBrowserAgentControl,
                        onGuestBrowserAgentControlChange)
                    toggleItem(Icons.Filled.Phone, stringResource(R.string.settings_device_control), androidDeviceControl,
                        onAndroidDeviceControlChange)
                    toggleItem(Icons.Filled.Warning, stringResource(R.string.settings_apk_install), androidApkInstall, onAndroidApkInstallChange)
                    if (advancedEnabled) {
                        item(Icons.Filled.Settings, stringResource(R.string.settings_device_control_system), onClick = onOpenDeviceControlSettings)
                        item(Icons.Filled.Settings, stringResource(R.string.settings_install_system), onClick = onOpenInstallSettings)
                    }
                }
                spacer(gap)
                SettingsSection(stringResource(R.string.settings_section_appearance)) {
                    choiceItem(Icons.Filled.Face, stringResource(R.string.settings_theme), theme, options("theme"), onThemeChange)
                    choiceItem(Icons.Filled.Info, stringResource(R.string.settings_language), language, options("language"), onLanguageChange)
                    sizeItem(Icons.Filled.Edit, stringResource(R.string.settings_ui_font_size), uiFontSize, "${uiFontSize}sp", 0, onUiFontSizeChange)
                    sizeItem(Icons.Filled.Edit, stringResource(R.string.settings_code_font_size), codeFontSize, "${codeFontSize}sp", 1, onCodeFontSizeChange)
                    choiceItem(Icons.Filled.Star, stringResource(R.string.settings_syntax_theme), syntaxTheme, options("syntaxTheme"), onSyntaxThemeChange)
                    toggleItem(Icons.Filled.ThumbUp, stringResource(R.string.settings_haptics), hapticsEnabled, onHapticsChange)
                }
                spacer(gap)
                SettingsSection(stringResource(R.string.settings_section_chat)) {
                    choiceItem(Icons.AutoMirrored.Filled.List, stringResource(R.string.settings_tool_detail), toolCallDetailLevel,
                        options("toolCallDetailLevel"), onToolCallDetailLevelChange)
                    toggleItem(Icons.Filled.Info, stringResource(R.string.settings_expand_reasoning), autoExpandReasoning, onAutoExpandReasoningChange)
                    choiceItem(Icons.AutoMirrored.Filled.Send, stringResource(R.string.settings_send_behavior), sendBehavior,
                        options("sendBehavior"), onSendBehaviorChange)
                    toggleItem(Icons.Filled.Check, stringResource(R.string.settings_enter_to_send), enterToSend, onEnterToSendChange)
                    item(Icons.Filled.Lock, stringResource(R.string.settings_permissions),
                        stringResource(if (permissionsGranted) R.string.settings_permissions_auto else R.string.settings_permissions_ask), onClick = {})
                }
                spacer(gap)
                SettingsSection(stringResource(R.string.settings_section_archive)) {
                    toggleItem(Icons.Filled.Delete, stringResource(R.string.settings_archive_stale), autoArchiveStaleEnabled,
                        onAutoArchiveStaleEnabledChange)
                    if (autoArchiveStaleEnabled) {
                        sizeItem(Icons.Filled.Delete, stringResource(R.string.settings_archive_stale_days), autoArchiveStaleDays,
                            pluralStringResource(R.plurals.size_value_format_multiline, autoArchiveStaleDays, autoArchiveStaleDays), 2,
                            onAutoArchiveStaleDaysChange)
                    }
                    toggleItem(Icons.Filled.Delete, stringResource(R.string.settings_archive_max), autoArchiveMaxSessionsEnabled,
                        onAutoArchiveMaxSessionsEnabledChange)
                    if (autoArchiveMaxSessionsEnabled) {
                        sizeItem(Icons.Filled.Delete, stringResource(R.string.settings_archive_max_count), autoArchiveMaxSessions,
                            autoArchiveMaxSessions.toString(), 3, onAutoArchiveMaxSessionsChange)
                    }
                }
                HorizontalDivider()
                val debuggable = androidx.compose.ui.platform.LocalContext.current.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
                AboutContent(3, appVersion, if (debuggable) "debug" else "release")
                item(Icons.Filled.Info, stringResource(R.string.settings_legal), onClick = onOpenLegal)
                item(Icons.AutoMirrored.Filled.ExitToApp, stringResource(R.string.settings_sign_out), onClick = onSignOut)
            }
        }
    }
}
