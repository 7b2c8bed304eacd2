/* The runtime interface under the name the chat's per-message actions test it by (AgentRuntime). */
package app.backend

typealias RemoteBackend = app.runtime.AgentRuntime
