/*
 * Extension that hands a connection refresh for the given assistant to runConnect.
 */
package app.sync

import app.context.Assistant

suspend fun CatalogViewModel.refreshConnection(r: Assistant) {
    runConnect(r)
}
