/*
 * Loads a session's stored messages, treating an empty result as null.
 */
package app.runtime

internal fun loadSessionMessages(store: ProjectContext, sessionId: String): Collection<Any>? =
    store.server.sessionStore.load(sessionId).takeIf { it.isNotEmpty() }
