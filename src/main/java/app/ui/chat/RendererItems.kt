/*
 * The items ComposableRenderer's kinds draw that its imports do not name elsewhere: each holds
 * only the members the renderer reads.
 */
package app.ui.chat

import app.runtime.ProviderKind
import com.dalvaro.andcode.R

/** The output of a project action (kind 0): its text so far and where the run stands. */
data class ClosureAction(val text: String, val status: Any?)

/** The status of a project action that has not been started. */
object IdleActionStatus

/** A repository in a picker (kind 18); the current one is marked. */
data class Repository(val fullName: String, private val current: Boolean) {
    fun isCurrent(): Boolean = current
}

/** The icon of an agent kind (kind 5). */
val ProviderKind.iconRes: Int get() = R.drawable.ic_stat_agent

/** ClosureAction kind 5 reads a download's progress (null while unknown) under this name: the renderer's download item. */
typealias FloatSettingHolder = app.runtime.ClaudeStreamParser

/** ClosureAction kind 8 builds a ScreenViewModel over the agent controller under this name. */
typealias ProviderSettings = app.agent.AgentController

/** A known progress, clamped into 0..1 by ClosureAction's last kind. */
class FloatSetting(val progress: Float)
