/* Told the id of the agent picked on the agent page. */
package handlers

typealias AgentSelectionHandler = (String) -> Unit
