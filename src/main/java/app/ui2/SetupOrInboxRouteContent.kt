/*
 * The content of the android-setup and inbox routes in the function-object form AppNavGraph
 * registers: each constructor builds the body NavScreenContent makes for its route
 * (accountSetupScreenContent with the same arguments, or inboxScreenContent) and invoke runs it
 * for the back stack entry.
 */
package app.ui2

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.adb.discovery.WorkspaceViewModel
import app.inbox.InboxUiState
import app.inbox.InboxViewModel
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
    ) : this(accountSetupScreenContent(application, context, repository, claudeCodeManager, navController, onCompleteOnboarding,
        setupState as State<Nothing>))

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
        (content as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>).invoke(scope, entry, composer, changed)
    }
}
