/*
 * Creates an agent from the create-agent dialog (ActionCallback kind 2): its name, its prompt and
 * the id of the model picked for it, or null when none is picked.
 */
package agents

typealias CreateAgentAction = (name: String, prompt: String, modelId: String?) -> Unit
