/*
 * Keeps the registry of session ids that SessionSyncJob2 fills: each id maps to the id it stands
 * for, and the registry is persisted after a change.
 */
package app.runtime

interface LineParser {
    val registry: Registry

    interface Registry {
        val sessionIds: MutableMap<String, String>

        fun persist()
    }
}
