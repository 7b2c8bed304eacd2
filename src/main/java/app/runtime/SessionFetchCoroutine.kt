/*
 * Suspends to fetch one session by its id from the repository, returning the repository's result.
 */
package app.runtime

suspend fun sessionFetchCoroutine(repository: SessionRepository, sessionId: String) =
    repository.fetchSession(sessionId)
