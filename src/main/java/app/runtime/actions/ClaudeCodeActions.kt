/*
 * The Claude Code management actions that AppNavGraph builds over the workspace view model and
 * hands to the system-prompt settings page: install, update, sign-in (begin, submit the code,
 * cancel), sign-out, the system-prompt presets (select, save, clear, delete), refresh and
 * uninstall.
 */
package app.runtime.actions

import agentstore.AgentPreferences

class ClaudeCodeActions(
    val install: () -> Unit,
    val update: () -> Unit,
    val selectSystemPrompt: (String?) -> Unit,
    val beginSignIn: () -> Unit,
    val submitSignInCode: (String) -> Unit,
    val cancelSignIn: () -> Unit,
    val signOut: () -> Unit,
    val saveSystemPromptPreset: (String, String) -> Unit,
    val clearSystemPrompt: () -> Unit,
    val deleteSystemPromptPreset: (String) -> Unit,
    val refresh: () -> Unit,
    val uninstall: () -> Unit,
) {
    /**
     * The agent page's route, which ScreenContent kind 2 reads from the value the graph hands it:
     * a picked agent is stored in [preferences] and the page is left through [onPicked]. The
     * Claude Code presets keep their own selection (selectSystemPrompt), so a pick changes none.
     * The page's Claude Code section runs these actions on the Claude Code runtime [runtime] gives.
     */
    fun pickerRoute(preferences: AgentPreferences, runtime: () -> app.runtime.ClaudeCodeProvider?, onPicked: () -> Unit) =
        AgentPickerRoute({ onPicked() }, preferences, {}, this, runtime)
}
