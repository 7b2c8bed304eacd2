/*
 * Serializes LocalRuntimeArchitecture by hand as a structure of four string properties, under a
 * serial name that is its fully qualified class path. Decoding reads elements in whatever order
 * the input gives them, records the ones that arrived in a bit mask and throws if any is missing.
 * Encoding writes all four in index order. The order of the addElement calls fixes the indices
 * that both directions use, so reordering them changes which property each index means.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.runtime

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
internal object LocalRuntimeArchitectureSerializer :
    GeneratedSerializer<LocalRuntimeArchitecture> {
    /**
     * Four elements, none optional (the false argument), so each must be present in the input.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "com.dalvaro.andcode.runtime.local.LocalRuntimeArchitecture",
        this,
        4,
    ).apply {
        addElement("alpineUrl", false)
        addElement("alpineSha256", false)
        addElement("openCodeUrl", false)
        addElement("openCodeSha256", false)
    }

    /**
     * One string serializer per element, matching descriptor indices 0 to 3.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
    )

    override fun deserialize(decoder: Decoder): LocalRuntimeArchitecture {
        val input = decoder.beginStructure(descriptor)
        // Bit mask of decoded elements: index 0 sets 1, 1 sets 2, 2 sets 4 and 3 sets 8, so all
        // four give 15 (0b1111).
        var seen = 0
        var alpineUrl: String? = null
        var alpineSha256: String? = null
        var openCodeUrl: String? = null
        var openCodeSha256: String? = null
        var continueLoop = true
        while (continueLoop) {
            // Returns the index of the next field in input order, or DECODE_DONE at the end of the
            // object; a repeated field overwrites the earlier value, and an index outside 0 to 3
            // raises UnknownFieldException.
            when (val index = input.decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE -> continueLoop = false
                0 -> {
                    alpineUrl = input.decodeStringElement(descriptor, 0)
                    seen = seen or 1
                }
                1 -> {
                    alpineSha256 = input.decodeStringElement(descriptor, 1)
                    seen = seen or 2
                }
                2 -> {
                    openCodeUrl = input.decodeStringElement(descriptor, 2)
                    seen = seen or 4
                }
                3 -> {
                    openCodeSha256 = input.decodeStringElement(descriptor, 3)
                    seen = seen or 8
                }
                else -> throw UnknownFieldException(index)
            }
        }
        input.endStructure(descriptor)
        // All four elements are required.
        if (seen != 0b1111) throwMissingFieldException(seen, 0b1111, descriptor)
        // The non-null assertions cannot fail, because the mask check above requires all four
        // variables to be assigned; for example, missing openCodeSha256 leaves seen at 7 and
        // throws first.
        return LocalRuntimeArchitecture(
            alpineUrl!!,
            alpineSha256!!,
            openCodeUrl!!,
            openCodeSha256!!,
        )
    }

    /**
     * Writes every element unconditionally, so the output always has all four fields that
     * deserialize requires.
     */
    override fun serialize(encoder: Encoder, value: LocalRuntimeArchitecture) {
        val output = encoder.beginStructure(descriptor)
        output.encodeStringElement(descriptor, 0, value.alpineUrl)
        output.encodeStringElement(descriptor, 1, value.alpineSha256)
        output.encodeStringElement(descriptor, 2, value.openCodeUrl)
        output.encodeStringElement(descriptor, 3, value.openCodeSha256)
        output.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
}
