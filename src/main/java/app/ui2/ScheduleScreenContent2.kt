/*
 * Renders the schedule editor for one back stack entry, looking the schedule up by the decoded
 * scheduleId argument in the current schedule list. It caches three callbacks in the composer so
 * they are only rebuilt when their inputs change, then passes them with the runtimes, the sync
 * controller's providers (and agents, given the whole catalog), the app settings' model lists and
 * the open chat's session to
 * ScheduleEditScreen.render (through a composable lambda that takes the route's composer).
 */
package app.ui2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.actions.ScheduleActionCallback
import app.chat.ChatUiState
import app.runtime.AgentRuntime
import app.runtime.actions.WakeWordNormalizer
import app.schedule.ScheduleEditScreen
import app.schedule.TtsStateHolder
import app.settings.AppSettingsRepository
import app.sync.CatalogState
import com.dalvaro.andcode.data.schedule.Schedule

/** The schedule-edit route's content, under the name AppNavGraph gives it. */
typealias ScheduleEditRouteContent = ScheduleScreenContent2

/**
 * Schedule edit screen content.
 *
 * Resolves the schedule named by the "scheduleId" argument of the back stack entry
 * and shows the editor for it, remembering its callbacks across recompositions.
 */
@Suppress("UNCHECKED_CAST")
class ScheduleScreenContent2(
    private val viewModel: AppSettingsRepository,
    private val dataSource: TtsStateHolder,
    private val navigator: NavHostController,
    private val schedulesState: MutableState<*>,
    private val detailsState: MutableState<*>,
    private val modelsState: MutableState<*>,
    private val providersState: MutableState<*>,
    private val sessionState: MutableState<*>,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        flags: Int,
    ) {

        // A missing or blank argument gives a null id, so the editor then gets no schedule;
        // decoding reverses the encodeArgument step in NavigationActions2.
        val scheduleId = backStackEntry.arguments?.getString("scheduleId")
            ?.takeUnless { value -> value.isBlank() }
            ?.let { rawValue -> WakeWordNormalizer.decodeArgument(rawValue) }
        // An id that matches no schedule in the list also yields null, so render cannot tell an
        // unknown id from a missing one.
        val selectedSchedule = scheduleId?.let { value ->
            (schedulesState.value as List<Schedule>).find { schedule -> schedule.id == value }
        }

        // remember(viewModel) { viewModel::toggleFavoriteModel }
        composer.startReplaceGroup(-2029803661)
        val viewModelChanged = composer.changedInstance(viewModel)
        var toggleFavorite = composer.rememberedValue()
        // The stored callback is replaced when the view model key changed or when nothing is
        // stored yet (Composer.Empty); otherwise the stored callback is reused across recompositions.
        if (viewModelChanged || toggleFavorite === Composer.Empty) {
            toggleFavorite = viewModel::toggleFavoriteModel
            composer.updateRememberedValue(toggleFavorite)
        }
        composer.endReplaceGroup()

        // remember(scheduleId, dataSource, navigator) { action callback }
        composer.startReplaceGroup(-2029800709)
        // Using or instead of || runs all three key checks on every pass rather than stopping at
        // the first change.
        val actionKeysChanged = composer.changed(scheduleId) or composer.changedInstance(dataSource) or composer.changedInstance(navigator)
        var onAction = composer.rememberedValue()
        if (actionKeysChanged || onAction === Composer.Empty) {
            // The kind 15 callback is bound to the current scheduleId, which is why the id is one
            // of the keys above.
            onAction = ScheduleActionCallback(scheduleId, dataSource, navigator, 15)
            composer.updateRememberedValue(onAction)
        }

        // remember(navigator) { navigation callback }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-2029786963)
        val navigatorChanged = composer.changedInstance(navigator)
        var onNavigate = composer.rememberedValue()
        // Same reuse rule as above, keyed on the navigator alone.
        if (navigatorChanged || onNavigate === Composer.Empty) {
            onNavigate = NavigatorAction(navigator, 9)
            composer.updateRememberedValue(onNavigate)
        }
        composer.endReplaceGroup()

        // The casts are unchecked; they hold because each stored value was built above as the
        // matching callback type.
        @Suppress("UNCHECKED_CAST")
        val editor: @Composable () -> Unit = {
            // The model lists come from the app settings (the repository this route is given).
            val settings = viewModel.settings.collectAsState().value
            // The shell holds the catalog's providers here (the list the voice page also reads);
            // a whole catalog state also gives its agents.
            val catalog = providersState.value
            ScheduleEditScreen.render(
            selectedSchedule,
            detailsState.value as List<AgentRuntime>,
            (catalog as? CatalogState)?.catalog?.all ?: catalog as List<com.dalvaro.andcode.core.api.OpenCodeProvider>,
            (catalog as? CatalogState)?.agents.orEmpty(),
            (sessionState.value as? ChatUiState)?.activeSessionId,
            settings.hiddenModels,
            settings.favoriteModels,
            settings.recentModels,
            toggleFavorite as (String, String) -> Unit,
            onAction as (Any?) -> Unit,
            onNavigate as () -> Unit,
        ) }
        (editor as ComposableLambda).invoke(composer, 0)
    }


}
