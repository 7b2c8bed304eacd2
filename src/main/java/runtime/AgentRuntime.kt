/*
 * The runtime interface under the name DisconnectServerJob imports it by.
 */
package runtime

typealias AgentRuntime = app.runtime.AgentRuntime
