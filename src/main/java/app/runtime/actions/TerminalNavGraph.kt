/*
 * Renders one navigation destination with composables from the Compose Navigation and lifecycle
 * libraries. On the terminal route, the directory and command arguments are decoded and passed to
 * a Repository view model created through ViewModelFactoryAdapter, and the TerminalScreen
 * callbacks are wired straight to that view model. On the URL route, the settings flow is observed
 * and its guest-browser agent control flag is passed to UrlScreen, whose action turns it on. On both routes, close pops the back stack.
 */
package app.runtime.actions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.adb.discovery.Repository
import app.adb.discovery.TerminalScreen
import app.runtime.UrlScreen
import app.ui2.ViewModelFactoryAdapter
import com.dalvaro.andcode.AndCodeApplication

/**
 * ルートの composable 本体。routeType が 0 なら端末画面、それ以外なら URL 表示画面を出す。
 */
class TerminalNavGraph(
    private val application: AndCodeApplication,
    private val navigator: NavHostController,
    private val routeType: Int,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    /** The route's body as a composable lambda (a ComposableLambda once compiled). */
    private val content: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { scope, backStack -> Content(scope, backStack) }

    /** The destination's content as navigation-compose calls it, with the composer it composes in. */
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry, composer: Composer, changed: Int) {
        (content as ComposableLambda).invoke(scope, backStack, composer, changed)
    }

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        with(scope) {
            when (routeType) {
                0 -> {
                    // Each argument is decoded with NavRoutes.decodeArgument; an argument that is
                    // absent stays null.
                    val directory = backStack.arguments?.getString("directory")?.let(NavRoutes::decodeArgument)
                    val savedState = backStack.savedStateHandle
                    val command = backStack.arguments?.getString("command")?.let(NavRoutes::decodeArgument)
                    // コマンドは一度だけ実行する（消費済みフラグを保存状態に残す）
                    val commandToRun: String? =
                        if (command != null && savedState.get<Any>(
                                "terminalCommandConsumed",
                            ) != true
                        ) {
                            savedState["terminalCommandConsumed"] = true
                            command
                        } else {
                            null
                        }
                    val createViewModel = { Repository(application, directory, commandToRun) }
                    // With the fixed key "terminal", an entry that already holds a Repository gets
                    // that same instance back. createViewModel therefore runs only once per entry,
                    // which means later values of directory or commandToRun never reach an
                    // existing view model.
                    val terminal =
                        viewModel<Repository>(
                            key = "terminal",
                            factory = ViewModelFactoryAdapter(createViewModel),
                        )
                    // collectAsState recomposes TerminalScreen each time terminal.uiState emits a
                    // new value.
                    val uiState by terminal.uiState.collectAsState()
                    TerminalScreen(
                        state = uiState,
                        onOpen = terminal::open,
                        onInputChange = terminal::updateInput,
                        onSubmit = terminal::submit,
                        onKey = terminal::sendKey,
                        onPaste = terminal::paste,
                        onRestart = terminal::restart,
                        onClear = terminal::clear,
                        onClose = { navigator.popBackStack() },
                    )
                }

                else -> {
                    // A missing url reaches UrlScreen as an empty string through orEmpty.
                    val url = backStack.arguments?.getString("url")?.let(NavRoutes::decodeArgument)
                    // Collecting settings as state means a change to enabled recomposes UrlScreen
                    // with the new flag.
                    val settings = application.settingsRepository.settings.collectAsState()
                    val enabled = settings.value.guestBrowserAgentControlEnabled
                    UrlScreen(
                        url = url.orEmpty(),
                        onClose = { navigator.popBackStack() },
                        enabled = enabled,
                        onOpenAction = { application.settingsRepository.setGuestBrowserAgentControlEnabled(true) },
                    )
                }
            }
        }
    }
}
