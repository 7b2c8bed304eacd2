/*
 * File cache of what a runtime last reported, one file per runtime under the cache directory. Kind
 * 1 keeps the provider catalog with the server version it came from (a CatalogCacheEntry); kind 0
 * keeps the list of configured providers. Read failures count as no entry.
 */
package app.sync

import com.dalvaro.andcode.core.api.ConfiguredProvider
import com.dalvaro.andcode.core.api.ProviderCatalog
import java.io.File
import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ProviderCache(private val directory: File, private val json: Json, private val kind: Int) {
    private fun fileFor(id: String): File =
        File(directory, URLEncoder.encode(id, "UTF-8") + if (kind == 1) ".catalog.json" else ".providers.json")

    private fun write(id: String, text: String) {
        directory.mkdirs()
        fileFor(id).writeText(text)
    }

    operator fun get(id: String): CatalogCacheEntry? = synchronized(this) {
        runCatching { json.decodeFromString(CatalogCacheEntry.serializer(), fileFor(id).readText()) }.getOrNull()
    }

    /** A catalog is worth storing when nothing is stored for this version or it differs. */
    fun shouldStore(id: String, version: String, catalog: ProviderCatalog): Boolean =
        get(id).let { it == null || it.version != version || it.catalog != catalog }

    fun store(id: String, version: String, catalog: ProviderCatalog) = synchronized(this) {
        write(id, json.encodeToString(CatalogCacheEntry.serializer(), CatalogCacheEntry(version, catalog)))
    }

    fun list(id: String): List<ConfiguredProvider>? = synchronized(this) {
        runCatching { json.decodeFromString(ListSerializer(ConfiguredProvider.serializer()), fileFor(id).readText()) }.getOrNull()
    }

    fun saveList(id: String, providers: List<*>) = synchronized(this) {
        write(id, json.encodeToString(ListSerializer(ConfiguredProvider.serializer()), providers.filterIsInstance<ConfiguredProvider>()))
    }
}
