/*
 * ScreenContent's navigation callbacks. NavigationAction codes: 2 model visibility, 3 MCP servers,
 * 4 the agent page, 5 agent instructions; every other code leaves the page.
 */
package app.runtime.actions

import agentstore.AgentPreferences
import androidx.navigation.NavHostController
import handlers.AgentSelectionHandler

class NavigationAction(private val navController: NavHostController, private val code: Int) : () -> Unit {
    override fun invoke() {
        when (code) {
            2 -> navController.navigate("settings-model-visibility")
            3 -> navController.navigate("settings-mcp")
            4 -> navController.navigate("settings-system-prompt")
            5 -> navController.navigate("settings-agent-instructions")
            else -> navController.popBackStack()
        }
    }
}

/**
 * What the agent page does with a picked agent, besides storing it, and the Claude Code actions
 * its Claude Code section runs on the Claude Code runtime [claudeCodeRuntime] gives (none: no section).
 */
class AgentPickerRoute(
    val onAgentSelected: (String) -> Unit,
    val preferences: AgentPreferences,
    val selectionHandler: AgentSelectionHandler,
    val claudeCode: ClaudeCodeActions,
    val claudeCodeRuntime: () -> app.runtime.ClaudeCodeProvider?,
)
