/*
 * Renders the schedule editor for one back stack entry, looking the schedule up by the decoded
 * scheduleId argument in the current schedule list. It caches three callbacks in the composer so
 * they are only rebuilt when their inputs change, then passes them with the settings, provider and
 * session state to ScheduleEditScreen.render.
 */
package app.ui2

import app.actions.ScheduleActionCallback
import app.adb.discovery.ChatUiState
import app.agent.Assistant
import app.runtime.actions.WakeWordNormalizer
import app.schedule.ScheduleEditScreen
import app.schedule.TtsStateHolder
import app.scheduling.EventData
import app.settings2.ProviderSettingsViewModel
import app.settings2.SettingsState

/**
 * Schedule edit screen content.
 *
 * Resolves the schedule named by the "scheduleId" argument of the back stack entry
 * and shows the editor for it, remembering its callbacks across recompositions.
 */
class ScheduleScreenContent2(
    private val viewModel: ProviderSettingsViewModel,
    private val dataSource: TtsStateHolder,
    private val navigator: F1.I_2,
    private val schedulesState: S.Y_2<List<EventData>>,
    private val detailsState: S.Y_2<List<Any?>>,
    private val modelsState: S.Y_2<SettingsState>,
    private val providersState: S.Y_2<ChatUiState>,
    private val sessionState: S.Y_2<Assistant?>,
) : (r.i_2, F1.l_2, S.q_2, Int) -> Unit {
    override fun invoke(
        scope: r.i_2,
        backStackEntry: F1.l_2,
        composer: S.q_2,
        flags: Int,
    ) {

        // A missing or blank argument gives a null id, so the editor then gets no schedule;
        // decoding reverses the encodeArgument step in NavigationActions2.
        val scheduleId = backStackEntry.g()?.getString("scheduleId")
            ?.takeUnless { value -> value.isBlank() }
            ?.let { rawValue -> WakeWordNormalizer.decodeArgument(rawValue) }
        // An id that matches no schedule in the list also yields null, so render cannot tell an
        // unknown id from a missing one.
        val selectedSchedule = scheduleId?.let { value ->
            schedulesState.value.find { schedule -> schedule.id == value }
        }

        // remember(viewModel) { viewModel::toggleFavoriteModel }
        composer.a0(-2029803661)
        val viewModelChanged = composer.h(viewModel)
        var toggleFavorite = composer.P()
        // The stored callback is replaced when the view model key changed or when the stored value
        // is S.m_2.a; otherwise the stored callback is reused across recompositions.
        if (viewModelChanged || toggleFavorite === S.m_2.a) {
            toggleFavorite = viewModel::toggleFavoriteModel
            composer.k0(toggleFavorite)
        }
        composer.q(false)

        // remember(scheduleId, dataSource, navigator) { action callback }
        composer.a0(-2029800709)
        // Using or instead of || runs all three key checks on every pass rather than stopping at
        // the first change.
        val actionKeysChanged = composer.f(scheduleId) or composer.h(dataSource) or composer.h(navigator)
        var onAction = composer.P()
        if (actionKeysChanged || onAction === S.m_2.a) {
            // The kind 15 callback is bound to the current scheduleId, which is why the id is one
            // of the keys above.
            onAction = ScheduleActionCallback(scheduleId, dataSource, navigator, 15)
            composer.k0(onAction)
        }

        // remember(navigator) { navigation callback }
        val navigatorChanged = r.c_2.n(composer, false, -2029786963, navigator)
        var onNavigate = composer.P()
        // Same reuse rule as above, keyed on the navigator alone.
        if (navigatorChanged || onNavigate === S.m_2.a) {
            onNavigate = NavigatorAction(navigator, 9)
            composer.k0(onNavigate)
        }
        composer.q(false)

        // The casts are unchecked; they hold because each stored value was built above as the
        // matching callback type.
        @Suppress("UNCHECKED_CAST")
        ScheduleEditScreen.render(
            selectedSchedule,
            detailsState.value,
            modelsState.value.providers,
            providersState.value.agents,
            sessionState.value?.activeSessionId(),
            modelsState.value.hiddenModels,
            modelsState.value.favoriteModels,
            modelsState.value.recentModels,
            toggleFavorite as (String, String) -> Unit,
            onAction as (Any?) -> Unit,
            onNavigate as () -> Unit,
            composer,
            0,
            0,
        )
    }


}
