/*
 * Pairs a session with its owning runtime id and optional provider kind. CatalogRepository builds
 * its cache keys from runtimeId and the session id.
 */
package app.sync

import app.runtime.ProviderKind
import com.dalvaro.andcode.core.api.OpenCodeSession

/**
 * A session and the id of the runtime that owns it.
 */
data class SessionItem(
    val runtimeId: String,
    val agent: ProviderKind?,
    val session: OpenCodeSession,
) {
    override fun toString(): String =
        "RuntimeSessionRef(runtimeId=$runtimeId, agent=$agent, session=$session)"
}
