/* The runtime interface under the name AgentController's backend list gives it. */
package app.agent

typealias AgentBackend = app.runtime.AgentRuntime
