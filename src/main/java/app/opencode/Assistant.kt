package app.opencode

/** The runtime a chat talks to (the brief: Assistant means AgentRuntime). */
typealias Assistant = app.runtime.AgentRuntime
