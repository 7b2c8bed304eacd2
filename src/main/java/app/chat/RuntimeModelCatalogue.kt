/*
 * Holds one runtime's provider catalog, its refresh state, and the preferred provider and model
 * ids.
 */
package app.chat

import com.dalvaro.andcode.core.api.ProviderCatalog

data class RuntimeModelCatalogue(
    val runtimeId: String,
    val providers: ProviderCatalog,
    val isRefreshing: Boolean,
    val preferredProviderId: String?,
    val preferredModelId: String?,
)
