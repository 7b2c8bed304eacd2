/*
 * The content of the android-setup and inbox routes in the function-object form AppNavGraph
 * registers: each constructor builds the body NavScreenContent makes for its route
 * (accountSetupScreenContent, or inboxScreenContent with the same arguments) and invoke runs it
 * for the back stack entry. The setup page's GitHub sign-in and provider choice are both the
 * provider settings view model's (the repository); setupState holds its state.
 */
package app.ui2

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambda
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.adb.discovery.WorkspaceViewModel
import app.inbox.InboxUiState
import app.inbox.InboxViewModel
import app.settings2.GitHubState
import app.settings2.ProviderSettingsViewModel
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.feature.inbox.InboxChat

@Suppress("UNCHECKED_CAST")
class SetupOrInboxRouteContent private constructor(
    private val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {

    /** The android-setup route. */
    constructor(
        application: AndCodeApplication,
        context: Context,
        repository: ProviderSettingsViewModel,
        claudeCodeManager: WorkspaceViewModel,
        navController: NavHostController,
        onCompleteOnboarding: () -> Unit,
        setupState: MutableState<*>,
    ) : this(accountSetupScreenContent(application, context, repository, repository, navController, onCompleteOnboarding,
        setupState as State<GitHubState>))

    /** The inbox route. */
    constructor(
        context: Context,
        usageState: MutableState<*>,
        application: AndCodeApplication,
        navController: NavHostController,
        inboxSession: InboxViewModel,
        inboxState: State<InboxUiState>,
        sessionState: MutableState<*>,
    ) : this(inboxScreenContent(context, usageState as MutableState<InboxChat?>, application, navController, inboxSession, inboxState,
        sessionState as MutableState<Boolean>))

    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        (content as ComposableLambda).invoke(scope, entry, composer, changed)
    }
}
