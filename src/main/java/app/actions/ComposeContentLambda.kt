/*
 * Composes the activity's root content in two layers chosen by kind. Kind 0 draws the assistant
 * screen from the activity's gate flag and error state. Any other kind collects the application's
 * preferences and interrupted-run flows as state and provides the project path to a kind 0 layer
 * through LocalFileStore. It also shows a dialog on top while an interrupted run is pending.
 */
package app.actions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import app.assistant.ErrorState
import app.ui2.RemoteScreenKeys
import app.files.LocalFileStore
import app.settings.Preferences
import app.text.TextAccumulator
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.MainActivity

class ComposeContentLambda(
    private val kind: Int,
    private val activity: MainActivity,
) {
    
    @Composable
    operator fun invoke() {
        if (kind == 0) {
            RemoteScreenKeys.AssistantScreen(
                remember(activity) { activity::openAssistantSettings },
                activity.gateOpen.value as Boolean,
                null,
                0,
                activity.error.value as ErrorState?,
                remember(activity) { ClosureAction(0, activity) },
            )
        } else {
            val app = activity.application as AndCodeApplication
            val runsState = app.interruptedRuns.state.collectAsState()
            val settingsState = (activity.application as AndCodeApplication).settingsRepository.settings.collectAsState()
            
            val projectPath = (settingsState.value as Preferences).projectPath
            CompositionLocalProvider(LocalFileStore provides projectPath) {
                ComposeContentLambda(0, activity)()
            }
            
            // A null value means no run was interrupted, so no dialog is shown; dismissing goes to
            // the run tracker.
            runsState.value?.let { run ->
                val interruptedRuns = (activity.application as AndCodeApplication).interruptedRuns
                TextAccumulator.InterruptedRunDialog(run, remember(interruptedRuns) { interruptedRuns::dismiss })
            }
        }
    }
}
