/*
 * The view model of the sync screens (DefinitionDispatcher's else kind): the sync controller of
 * the selected runtime and its session monitor, which the screens observe.
 */
package app.syncview

import androidx.lifecycle.ViewModel
import app.sync.CatalogViewModel
import app.sync.SyncService

class SyncViewModel(val syncController: CatalogViewModel, val syncService: SyncService) : ViewModel()
