/*
 * Bundles several chat screen actions into one zero-argument function object. A constructor stores
 * up to five values in untyped slots along with a kind, and invoke casts the slots back according
 * to that kind. Kind 0 starts loading, 1 pastes, 2 builds a ChatSessionViewModel, 3 leaves the
 * current session, and any other kind copies text. Only kind 2 returns a useful value; every other
 * branch returns Unit.
 */
package app.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import app.actions.AppAction
import app.actions.AppCallback
import app.actions.AppSuspendAction
import app.ui2.ReferenceAction
import app.common.AppStateCallback
import app.connection.ConnectionAction
import app.connection.ConnectionFlow
import app.haptics.HapticType
import app.haptics.Haptics
import app.runtime.RuntimeSelection
import app.settings.SettingsSnapshot
import app.ui.RouteOptions
import com.dalvaro.andcode.AndCodeApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// [kind] selects which of the bundled actions runs on invoke.
class ActionRunner private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
) : () -> Any? {

    /**
     * Copy action (kind 4). The arguments fill slots first to fifth in the order given and are
     * read by the else branch.
     */
    constructor(
        clipboard: ClipboardManager,
        textProvider: () -> String,
        haptics: Haptics,
        onCopied: () -> Unit,
        copyCount: MutableIntState,
    ) : this(4, clipboard, textProvider, haptics, onCopied, copyCount)

    /**
     * Paste action (kind 1). The two states go into slots one and two, so clipboard, context and
     * onPaste fill slots three to five.
     */
    constructor(
        clipboard: ClipboardManager,
        context: Context,
        onPaste: (String) -> Unit,
        menuVisible: MutableState<Boolean>,
        pasting: MutableState<Boolean>,
    ) : this(1, menuVisible, pasting, clipboard, context, onPaste)

    /**
     * Loading action (kind 0). The slots hold, in order: loading, uiState, target, scope and
     * listState.
     */
    constructor(
        loading: MutableState<Boolean>,
        scope: CoroutineScope,
        uiState: MutableState<ChatUiState>,
        listState: z.t_2,
        target: MutableState<*>,
    ) : this(0, loading, uiState, target, scope, listState)

    /**
     * General form, the only way to build kinds 2 and 3. Its last two parameters become first and
     * kind, so callers list slots two to five before them. Each slot's type must match what the
     * chosen branch casts it to, or invoke throws ClassCastException.
     */
    constructor(
        second: Any?,
        third: Any?,
        fourth: Any?,
        fifth: Any?,
        first: MutableState<*>,
        kind: Int,
    ) : this(kind, first, second, third, fourth, fifth)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val uiState = second as MutableState<ChatUiState>
                // Both the UI state and the separate flag are set to loading before the task is
                // launched, so both already read true while it runs.
                uiState.value = uiState.value.copy(isLoadingMessages = true)
                (first as MutableState<Boolean>).value = true
                val listState = fifth as z.t_2
                val target = third as MutableState<*>
                (fourth as CoroutineScope).launch {
                    // The task is launched in the caller's scope, so cancelling that scope also
                    // cancels it.
                    LoadingTask(listState, target).run()
                }
            }
            1 -> {
                // A clipboard with no text and one holding an empty string are treated the same
                // way: both show the short toast instead of pasting. Otherwise the menu state is
                // set to false and the pasting state to true before onPaste receives the text.
                val clipboardText = (third as ClipboardManager).getText()?.text.orEmpty()
                if (clipboardText.isEmpty()) {
                    Toast
                        .makeText(
                            (fourth as Context),
                            2131756487,
                            Toast.LENGTH_SHORT,
                        ).show()
                } else {
                    (first as MutableState<Boolean>).value = false
                    (second as MutableState<Boolean>).value = true
                    (fifth as (String) -> Unit)(clipboardText)
                }
            }
            2 -> {
                val runtimeSelection = (fourth as State<RuntimeSelection>).value
                val app = second as AndCodeApplication
                val agentRepository = app.agentRepository
                // These method references are bound to the current repository instances now,
                // before the view model is built.
                val resolvePermission = app.agentRepository::resolvePermission
                val cancelQuestion = app.questionRepository::cancelQuestion
                val refreshSessionsOnly = app.sessionRepository::refreshSessionsOnly
                val setCodexFastMode = app.settingsRepository::setCodexFastMode
                // The fast-mode value is read once here and passed in as a plain value; its setter
                // is passed in separately.
                val codexFastMode = app.settings.codexFastMode()
                val sendBehavior = (fifth as State<SettingsSnapshot>).value.sendBehavior
                val context = third as Context
                val statusRepository = app.agentRepository
                val pullRequestStatusRepository = app.pullRequestStatusRepository
                val events = a4.l_2.i(ConnectionFlow(app.agentRepository.events, 7))
                // All three strings are resolved from this context now, but the view model
                // receives them in a different order: firstText, thirdText, secondText.
                val firstText = context.getString(2131755645)
                val secondText = context.getString(2131756441)
                val thirdText = context.getString(2131755430)
                val appCallback = AppCallback(app, 0)
                val stateCallback = AppStateCallback(app, 1, first as MutableState<*>)
                val connectionAction = ConnectionAction(app, 3)
                val suspendAction = AppSuspendAction(app, null)
                val appAction = AppAction(app, 2)
                val secondAppAction = AppAction(app, 3)
                val secondConnectionAction = ConnectionAction(app, 4)
                // This is the only branch that returns early; it hands the new view model back to
                // the caller instead of Unit.
                return ChatSessionViewModel(
                    runtimeSelection,
                    agentRepository.sessionState,
                    resolvePermission,
                    cancelQuestion,
                    refreshSessionsOnly,
                    appCallback,
                    stateCallback,
                    connectionAction,
                    pullRequestStatusRepository,
                    true,
                    statusRepository.connectionState,
                    app.settingsRepository,
                    true,
                    events,
                    suspendAction,
                    appAction,
                    firstText,
                    thirdText,
                    secondText,
                    setCodexFastMode,
                    codexFastMode,
                    sendBehavior,
                    secondAppAction,
                    secondConnectionAction,
                )
            }
            3 -> {
                // Runs in a fixed order: ReferenceAction dismisses, the state in slot one is
                // cleared, and the view model is reset and its selection cleared. Only after all
                // that is the call made on slot three.
                ReferenceAction.dismiss(fourth as CoroutineScope, fifth as P.Y1_2)
                (first as MutableState<Any?>).value = null
                val viewModel = second as ChatSessionViewModel
                // resetSession also clears the open session.
                viewModel.resetSession()
                (third as F1.I_2).l("chat", RouteOptions(23))
            }
            else -> {
                val text = (second as () -> String).invoke()
                (first as ClipboardManager).setText(AnnotatedString(text))
                (third as Haptics).perform(HapticType.TICK)
                val copyCount = fifth as MutableIntState
                // Each copy adds one to the counter (for example, 2 becomes 3) before onCopied
                // runs.
                copyCount.intValue = copyCount.intValue + 1
                (fourth as () -> Unit).invoke()
            }
        }
        // Every branch except kind 2 reaches this return.
        return Unit
    }
}
