package app.runtime

/** Runs one fetch on [owner]'s source and returns its result. */
private suspend fun retryCoroutine(owner: StateOwner): Any? =
    owner.source.fetchOnce(null)
