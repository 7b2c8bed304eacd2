/*
 * The agents a runtime lists, as one value a state holder publishes (MultiAction kind 2).
 */
package app.opencode.actions

data class AgentList(val agents: List<*>)
