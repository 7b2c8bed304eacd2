/* The runtime interface under the package spelling some app shell jobs use (see app.agent.Assistant). */
package app.assistant

typealias Assistant = app.runtime.AgentRuntime
