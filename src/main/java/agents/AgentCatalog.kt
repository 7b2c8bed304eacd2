/*
 * The agents the OpenCode settings pages offer, each by its id and description, and the id of the
 * one selected.
 */
package agents

data class AgentCatalog(val options: List<Option>, val selectedId: String?) {
    data class Option(val id: String, val description: String?)
}
