/*
 * Serializable pairing of a version string with a provider catalog. SerialName fixes the encoded
 * type name independently of this class's package.
 */
package app.sync

import com.dalvaro.andcode.core.api.ProviderCatalog
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.andcode.data.repository.ProviderCatalogCache.Entry")
data class CatalogCacheEntry(
    val version: String,
    val catalog: ProviderCatalog,
) {
    override fun toString(): String = "Entry(version=$version, catalog=$catalog)"
}
