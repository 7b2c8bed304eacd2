/*
 * Builds the composable bodies for two navigation destinations, the inbox and account setup, as
 * lambdas that a navigation host runs for each back-stack entry. The inbox body wires
 * InboxScreen's callbacks to the inbox view model; opening a chat hands it to the app's chat
 * session and then leaves the inbox. The setup body collects the local runtime's state and task
 * flows and a form view model's state, then passes them, with account, provider and GitHub
 * actions, into AccountSetupScreen.
 */
package app.ui2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.account.state.AccountActions
import app.account.state.AccountStateUpdate
import app.account.state.FormViewModel
import app.inbox.InboxUiState
import app.inbox.InboxViewModel
import app.inbox.ui.InboxScreen
import app.settings2.ProviderSettingsViewModel
import app.runtime.AccountSetupScreen
import app.runtime.RunningTask
import app.runtime.model.RuntimeRunning
import app.settings2.GitHubState
import app.settings2.GitHubViewModel
import app.settings2.connectGitHub
import app.settings2.disconnectGitHub
import app.ui.common.openAccountHelp
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.feature.inbox.InboxChat

/**
 * The callbacks are passed by position, so their order must match InboxScreen's parameter order;
 * the first one shows any message as a short toast.
 */
fun inboxScreenContent(
    context: Context,
    openedChat: MutableState<InboxChat?>,
    app: AndCodeApplication,
    navController: NavHostController,
    inboxViewModel: InboxViewModel,
    inboxState: State<InboxUiState>,
    inboxVisible: MutableState<Boolean>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    InboxScreen(
        inboxState.value,
        { message: String -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() },
        { chat: InboxChat ->
            app.chatSession.openInboxChat(chat)
            // The session gets the chat before the caller's state changes, so anything reacting to
            // openedChat sees a chat that is already open.
            openedChat.value = chat
            // Clearing this flag together with the pop keeps the caller's record of inbox
            // visibility in step with the back stack.
            inboxVisible.value = false
            // This is the same pop that the inbox's own back callback performs, so the user
            // returns to the screen below the inbox.
            navController.popBackStack()
        },
        { chat: InboxChat, requestId: String, allow: Boolean ->
            inboxViewModel.respond(chat, requestId, allow)
        },
        inboxViewModel::stop,
        inboxViewModel::reply,
        inboxViewModel::markRead,
        inboxViewModel::markAllRead,
        inboxViewModel::consumeFailure,
        { chat: InboxChat -> inboxViewModel.archive(chat) },
        { navController.popBackStack() },
    )
}

/**
 * The form view model is stored under the fixed key "setup-account", so later recompositions reuse
 * it and the factory only runs when none exists yet. The full-tools flag is false whenever the
 * runtime has no metadata. The installing flag is true only when the current task is a RunningTask
 * with the install id; a null task or any other task type gives false. Links open with
 * FLAG_ACTIVITY_NEW_TASK because the context passed in need not be an Activity.
 */
fun accountSetupScreenContent(
    app: AndCodeApplication,
    context: Context,
    gitHubViewModel: GitHubViewModel,
    providerSettingsViewModel: ProviderSettingsViewModel,
    navController: NavHostController,
    onClose: () -> Unit,
    gitHubState: State<GitHubState>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val runtimeState = app.localRuntime.state.collectAsState()
    val runtimeTask = app.localRuntime.task.collectAsState()
    val accountViewModel: FormViewModel = viewModel(
        key = "setup-account",
        factory = ViewModelFactoryAdapter {
            // The Telegram bot link reaches the view model's URL callback and opens in the browser.
            FormViewModel(app.authRepository) { url: Any? ->
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url as String)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        },
    )
    val formState = accountViewModel.combinedState.collectAsState()
    val runtime = runtimeState.value
    val form = formState.value
    // The provider list is the OpenCode runtime's catalog: loaded when the page opens and again once the runtime runs.
    LaunchedEffect(runtime.status is RuntimeRunning) { providerSettingsViewModel.refreshProvider() }
    val actions = AccountActions(
        { email: String -> accountViewModel.update(AccountStateUpdate(email, 2)) },
        { password: String -> accountViewModel.update(AccountStateUpdate(password, 0)) },
        { totp: String -> accountViewModel.update(AccountStateUpdate(totp, 1)) },
        accountViewModel::submit,
        accountViewModel::verifyCode,
        accountViewModel::clearMessage,
        accountViewModel::clear,
        { accountViewModel.setBusy(true) },
        accountViewModel::resend,
        { openAccountHelp(context) },
    )
    val metadata = app.localRuntime.currentMetadata()
    val hasFullDevelopmentTools = metadata != null && metadata.hasFullDevelopmentTools()
    // True while the development tools installation task is the one running.
    val installingDevelopmentTools = (runtimeTask.value as? RunningTask)?.id == "development-tools-install"
    AccountSetupScreen(
        runtime,
        form,
        actions,
        gitHubState.value,
        { providerId: String -> providerSettingsViewModel.selectProvider(providerId) },
        { gitHubViewModel.connectGitHub() },
        { url: String ->
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        },
        gitHubViewModel::disconnectGitHub,
        hasFullDevelopmentTools,
        installingDevelopmentTools,
        { navController.navigateUp() },
        onClose,
    )
}
