/*
 * One entry of the AppSettings registry: the key and metadata an agent sees, an accessor that reads
 * the value from a Preferences snapshot, and an optional validator for written text. Also the
 * value types reported by their wire name, and the validator of "providerId/modelId" model keys.
 */
package app.settings

data class SettingDescriptor(
    val key: String,
    val category: String,
    val description: String,
    val type: ValueType,
    val options: List<String> = emptyList(),
    val min: Double? = null,
    val max: Double? = null,
    val nullable: Boolean = false,
    val protectedReason: String? = null,
    val secret: Boolean = false,
    val accessor: (Preferences) -> Any?,
    /** Returns null to accept the text, or the reason it is rejected. */
    val validator: ((String) -> String?)? = null,
)

enum class ValueType(val wireName: String) {
    STRING("string"),
    STRING_LIST("string_list"),
    ENUM("enum"),
    INTEGER("integer"),
    BOOLEAN("boolean"),
    NUMBER("number"),
}

/** Accepts "providerId/modelId" with both halves non-blank; the model id may itself hold '/'. */
object ModelKeyValidator : (String) -> String? {
    override fun invoke(value: String): String? {
        val providerId = value.substringBefore('/', "")
        val modelId = value.substringAfter('/', "")
        return if (providerId.isBlank() || modelId.isBlank()) "is not a \"providerId/modelId\" key" else null
    }
}
