/*
 * The names the settings screens give to the runtime objects: the server settings are the runtime
 * registry, and an agent kind is a provider kind.
 */
package model

typealias ServerSettings = app.agent.AgentController
typealias AgentKind = app.runtime.ProviderKind
