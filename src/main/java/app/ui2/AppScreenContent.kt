/*
 * The body of the app's screen (AppScreen draws it in its surface): the NavHost over the app's
 * routes, starting at startDestination, whose graph AppNavGraph builds from the values AppScreen
 * hands on (the same state objects, so a write through one route is seen by the others). A new chat
 * view model (settingsStore: the selected runtime changed) composes the NavHost anew, so the routes
 * on the back stack, the chat among them, show the contents built with it.
 */
package app.ui2

import android.content.Context
import android.net.Uri
import androidx.compose.ui.text.input.TextFieldValue
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import app.adb.discovery.WorkspaceViewModel
import app.chat.ChatSessionViewModel
import app.inbox.InboxUiState
import app.inbox.InboxViewModel
import app.schedule.TtsStateHolder
import app.search.SearchState
import app.settings2.ProviderSettingsViewModel
import com.dalvaro.andcode.AndCodeApplication
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class AppScreenContent(
    val navController: NavHostController,
    val startDestination: String,
    val application: AndCodeApplication,
    val usageState: MutableState<*>,
    val context: Context,
    val sessionState: MutableState<*>,
    val repository: ProviderSettingsViewModel,
    val claudeCodeManager: WorkspaceViewModel,
    val onOpenAssistantSettings: () -> Unit,
    val inboxSession: InboxViewModel,
    val setupState: MutableState<*>,
    val pinnedState: MutableState<*>,
    val appVersion: String,
    val label: String,
    val resumeState: MutableState<*>,
    val chatInputState: MutableState<TextFieldValue>,
    val chatAttachmentsState: MutableState<List<Uri>>,
    val chatModelState: MutableState<Boolean>,
    val chatAgentState: MutableState<Boolean>,
    val voiceSettingsState: MutableState<*>,
    val settingsStore: ChatSessionViewModel,
    val chatCallback: (Any?) -> Unit,
    val chatLauncher: ManagedActivityResultLauncher<*, *>,
    val onCompleteOnboarding: () -> Unit,
    val drawerHost: FocusManager,
    val coroutineScope: CoroutineScope,
    val drawerState: DrawerState,
    val chatItems: List<*>,
    val chatSearchState: MutableState<*>,
    val workingDirectory: File,
    val chatScope: CoroutineScope,
    val settingsLauncher: ManagedActivityResultLauncher<*, *>,
    val onChatAction: () -> Unit,
    val advancedSettingsEnabled: Boolean,
    val voiceLauncher: ManagedActivityResultLauncher<*, *>,
    val chatScrollState: MutableState<*>,
    val searchSource: SearchSource,
    val scheduleStore: TtsStateHolder,
    val projectSettingsState: MutableState<*>,
    val chatPermissionState: MutableState<*>,
    val chatUi: Any?,
    val chatToolState: MutableState<*>,
    val workspaceLauncher: ManagedActivityResultLauncher<*, *>,
    val workspaceKey: String,
    val chatErrorState: MutableState<*>,
    val chatQueueState: MutableState<*>,
    val workspaceState: MutableState<*>,
    val chatPromptState: MutableState<*>,
    val chatHistoryState: MutableState<*>,
    val settingsNavState: MutableState<*>,
    val settingsFlagState: MutableState<*>,
    val chatSnapshotState: MutableIntState,
    val voiceModelState: MutableState<*>,
    val inboxState: State<InboxUiState>,
    val searchState: State<SearchState>,
    val scheduleListState: MutableState<*>,
    val scheduleFilterState: MutableState<*>,
    val scheduleDetailState: MutableState<*>,
    val workspaceSelectionState: MutableState<*>,
) : (Composer, Int) -> Unit {

    private val content: @Composable (ChatSessionViewModel) -> Unit = { chat ->
        key(chat) { NavHost(navController, startDestination, builder = AppNavGraph(
            navController, repository, appVersion, onOpenAssistantSettings, application, context, claudeCodeManager,
            onCompleteOnboarding, usageState, sessionState, setupState, settingsStore, label, workspaceKey, pinnedState,
            resumeState, chatUi, chatCallback, chatLauncher, onChatAction, drawerHost, coroutineScope, drawerState, chatItems,
            chatInputState, workingDirectory, chatScope, chatAttachmentsState, chatModelState, chatAgentState,
            voiceSettingsState, chatSearchState, chatScrollState, projectSettingsState, chatPermissionState, chatToolState,
            chatErrorState, chatQueueState, workspaceState, chatSnapshotState, chatPromptState, chatHistoryState,
            settingsNavState, settingsLauncher, advancedSettingsEnabled, settingsFlagState, voiceLauncher, voiceModelState,
            inboxSession, inboxState, searchSource, searchState, scheduleStore, scheduleListState, scheduleFilterState,
            scheduleDetailState, workspaceLauncher, workspaceSelectionState,
        )) }
    }

    // Only the force bit of changed is handed on: the chat view model's bits are left uncertain, so
    // the content compares it with the one it last composed.
    override fun invoke(composer: Composer, changed: Int) {
        (content as ComposableLambda).invoke(settingsStore, composer, changed and 1)
    }
}
