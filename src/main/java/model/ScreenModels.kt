/*
 * The names the settings screens give to the runtime objects: a runtime connection is an agent
 * runtime, the server settings are the runtime registry, and an agent kind is a provider kind.
 */
package model

typealias RuntimeConnection = app.runtime.AgentRuntime
typealias ServerSettings = app.agent.AgentController
typealias AgentKind = app.runtime.ProviderKind
