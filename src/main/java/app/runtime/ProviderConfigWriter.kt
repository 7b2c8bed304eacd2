/*
 * Merges the stored custom provider entries into opencode.json under the given home directory and
 * leaves other keys untouched. The supplier lambdas give the current entries, the provider names
 * written last time and the models declared per provider last time; writeConfig uses them to
 * decide what to delete. Afterwards the sinks record the new names and models, so a later run can
 * remove whatever the user has dropped since. removeLlmcodeEntries only edits stored entries, so
 * the file changes only at the next writeConfig.
 */
package app.runtime

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import app.preferences.PreferenceStore

class ProviderConfigWriter(
    val entriesSupplier: () -> List<CustomProviderDefinition>,
    val entriesSaver: (List<CustomProviderDefinition>) -> Unit,
    private val previousNamesSupplier: () -> Set<String>,
    private val managedNamesSink: (Set<String>) -> Unit,
    private val allowedModelsSupplier: () -> Map<String, Set<String>>,
    private val modelsRecorder: (Map<String, Set<String>>) -> Unit,
    private val json: Json = defaultJson,
) {

    /**
     * Removes every stored entry whose id is "llmcode". Because that name is still in the previous
     * names, the next writeConfig deletes it from the file.
     */
    fun removeLlmcodeEntries() {
        val id = "llmcode".trim()
        entriesSaver(entriesSupplier().filterNot { it.id == id })
    }

    constructor(store: PreferenceStore) : this(
        entriesSupplier = { store.customProviderEntries() },
        entriesSaver = store::saveCustomProviderEntries,
        previousNamesSupplier = { store.managedCustomProviderNames() },
        managedNamesSink = store::saveManagedCustomProviderNames,
        allowedModelsSupplier = store::managedCustomProviderAllowedModels,
        modelsRecorder = store::saveManagedCustomProviderAllowedModels,
    )

    fun writeConfig(home: File) {
        val file = File(home, "root/.config/opencode/opencode.json")
        val root: JsonObject = if (file.isFile) {
            // An unparsable config is left untouched instead of being overwritten
            runCatching { json.parseToJsonElement(file.readText()).jsonObject }
                .getOrElse { error ->
                    throw IllegalStateException("Existing opencode.json is invalid and was not modified", error)
                }
        } else {
            JsonObject(emptyMap())
        }

        val providerSection = (root["provider"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()

        val entries = entriesSupplier()
        val configured = entries.map { it.id }.toSet()
        val managedModelSnapshot = allowedModelsSupplier()
        val nextModelSnapshot = mutableMapOf<String, Set<String>>()
        val previous = previousNamesSupplier()
        // Only names recorded by an earlier run are removed, so providers added to the file by
        // hand are never in this set and survive.
        val retiredNames = previous.subtract(configured)
        retiredNames.forEach { name ->
            providerSection.remove(name)
        }

        entries.forEach { entry ->
            val payload = entry.toJson()
            val modelZone = (payload["models"] as? JsonObject) ?: JsonObject(emptyMap())
            val existing = providerSection[entry.id] as? JsonObject
            val current = (existing?.get("models") as? JsonObject) ?: JsonObject(emptyMap())
            val declared = entry.models.toSet()
            // Example: snapshot {a,b}, declared {a}, file models {a,b,c}; removedModels is {b}, so
            // c, added by hand, is kept.
            val removedModels = (managedModelSnapshot[entry.id] ?: emptySet()).subtract(declared)
            val preserved = current.filterKeys { key -> key !in removedModels }
            // On a key clash the preserved entry, the right operand, wins, so models already in
            // the file override the entry's definition of the same key.
            val merged = JsonObject(modelZone + preserved)
            providerSection[entry.id] = JsonObject(payload + ("models" to merged))
            nextModelSnapshot[entry.id] = declared
        }

        val nextProviderSection = JsonObject(providerSection)
        val nextRoot = JsonObject(root + ("provider" to nextProviderSection))
        // The file is written only when the merged JSON differs from what was read, so an
        // unchanged config is never rewritten.
        val rootChanged = nextRoot != root
        if (rootChanged) {
            val rendered = json.encodeToString(JsonObject.serializer(), nextRoot)
            file.parentFile?.mkdirs()
            // Write to a temporary file first, then move it over the config atomically
            val tempFile = File(file.parentFile, file.name + ".tmp")
            // Clears any temp file left by an interrupted earlier run.
            tempFile.delete()
            try {
                FileOutputStream(tempFile).use { stream ->
                    stream.write(rendered.toByteArray(Charsets.UTF_8))
                    // Flushes the bytes to disk before the move, so the renamed file never holds
                    // partial content.
                    stream.fd.sync()
                }
                // Read and write permission for the owner only.
                tempFile.setReadable(true, true)
                tempFile.setWritable(true, true)
                Files.move(
                    tempFile.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                file.setReadable(true, true)
                file.setWritable(true, true)
            } finally {
                // After a successful move this does nothing; after a failure it removes the
                // partial temp file.
                tempFile.delete()
            }
        }

        // An exception earlier skips these calls, so the old snapshots stay and the next run
        // retires the same names again.
        managedNamesSink(configured)
        modelsRecorder(nextModelSnapshot)
    }

    companion object {
        /**
         * Pretty printing keeps the written config readable for manual edits.
         */
        val defaultJson: Json = Json { prettyPrint = true }
    }
}
