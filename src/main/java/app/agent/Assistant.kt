/*
 * The selected assistant, as the app shell's jobs name the runtime they talk to: the runtime
 * interface itself (AgentRuntime); runtimeId() is its id.
 */
package app.agent

import app.runtime.AgentRuntime

typealias Assistant = AgentRuntime

fun AgentRuntime.runtimeId(): String = id
