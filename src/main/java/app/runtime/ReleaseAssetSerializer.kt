/*
 * Serializer that maps a four-field release asset record (name, size, download URL and an optional
 * digest) to and from GitHubReleaseAssetDto. The descriptor fixes the element order. Serialize,
 * childSerializers and deserialize all rely on the same indices 0 to 3, so reordering one of them
 * without the others would put values in the wrong fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.runtime

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object ReleaseAssetSerializer : GeneratedSerializer<GitHubReleaseAssetDto> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.example.andcode.runtime.local.AntigravityReleaseClient.GitHubReleaseAssetDto", this, 4)
            .also { pluginClassDesc ->
                pluginClassDesc.addElement("name", isOptional = false)
                pluginClassDesc.addElement("size", isOptional = false)
                pluginClassDesc.addElement("browser_download_url", isOptional = false)
                pluginClassDesc.addElement("digest", isOptional = false)
            }

    /**
     * Only the digest serializer is nullable, matching the nullable encode and decode of element
     * 3.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(String.serializer(), Long.serializer(), String.serializer(), String.serializer().nullable)

    override fun serialize(encoder: Encoder, value: GitHubReleaseAssetDto) {
        val descriptor_ = descriptor
        val output = encoder.beginStructure(descriptor_)
        output.encodeStringElement(descriptor_, 0, value.name)
        output.encodeLongElement(descriptor_, 1, value.size)
        output.encodeStringElement(descriptor_, 2, value.browserDownloadUrl)
        output.encodeNullableSerializableElement(descriptor_, 3, String.serializer(), value.digest)
        output.endStructure(descriptor_)
    }

    override fun deserialize(decoder: Decoder): GitHubReleaseAssetDto {
        val descriptor_ = descriptor
        val input = decoder.beginStructure(descriptor_)
        // Bitmask of the fields actually read, one bit per index; reading name and size but not
        // the URL or digest gives 0x3.
        var seenFields = 0
        var name: String? = null
        // Absent fields keep these starting values: null strings and a size of 0.
        var size = 0L
        var browserDownloadUrl: String? = null
        var digest: String? = null
        var hasMoreFields = true
        while (hasMoreFields) {
            // Elements may arrive in any order, so the loop dispatches by index until DECODE_DONE.
            val index = input.decodeElementIndex(descriptor_)
            // An index outside 0 to 3 throws UnknownFieldException.
            when (index) {
                CompositeDecoder.DECODE_DONE -> hasMoreFields = false
                0 -> {
                    name = input.decodeStringElement(descriptor_, 0)
                    seenFields = seenFields or 0x00000001
                }
                1 -> {
                    size = input.decodeLongElement(descriptor_, 1)
                    seenFields = seenFields or 0x00000002
                }
                2 -> {
                    browserDownloadUrl = input.decodeStringElement(descriptor_, 2)
                    seenFields = seenFields or 0x00000004
                }
                3 -> {
                    // Passes the current digest as the previous value for this element.
                    digest = input.decodeNullableSerializableElement(descriptor_, 3, String.serializer(), digest)
                    seenFields = seenFields or 0x00000008
                }
                else -> throw UnknownFieldException(index)
            }
        }
        input.endStructure(descriptor_)
        // The mask is passed first, ahead of the values, so the constructor receives which fields
        // were present.
        return GitHubReleaseAssetDto(seenFields, name, size, browserDownloadUrl, digest)
    }
}
