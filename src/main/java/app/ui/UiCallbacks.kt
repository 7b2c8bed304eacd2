/*
 * The UI holders MultiAction's callbacks work on: a holder of selection callbacks (kinds 9, 11, 12),
 * the host that starts system screens (kind 16), a toggle (kind 17), and the model catalogue a
 * chat falls back on (kind 1).
 */
package app.ui

import android.content.Intent
import app.chat.RuntimeModelCatalogue
import app.settings.Preferences
import app.sync.CatalogState

interface CallbackHolder {
    val onAgentSelect: Any
    val onOptionSelect: Any
    val onItemSelect: Any
}

interface DataHost {
    fun startIntent(intent: Intent)
}

interface ToggleState {
    val enabled: Boolean
}

object DimenValues {
    /**
     * The catalogue of the selected runtime: the providers the sync controller loaded for it and
     * the model chosen in the settings. Null while no runtime is selected; a catalog of another
     * runtime counts as still refreshing.
     */
    fun resolve(catalog: CatalogState, runtimeId: String?, preferences: Preferences): RuntimeModelCatalogue? {
        if (runtimeId == null) return null
        val current = catalog.runtime?.id == runtimeId
        return RuntimeModelCatalogue(runtimeId, catalog.catalog, catalog.isRefreshing || !current, preferences.providerId, preferences.modelId)
    }
}
