/*
 * Extension that hands a connection refresh for the given assistant to runConnect.
 */
package app.sync

import app.runtime.AgentRuntime

suspend fun CatalogViewModel.refreshConnection(r: AgentRuntime) {
    runConnect(r)
}
