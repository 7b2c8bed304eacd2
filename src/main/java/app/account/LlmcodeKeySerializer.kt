/*
 * Hand-written kotlinx.serialization serializer for LlmcodeKey. The descriptor lists six fields in
 * constructor order. deserialize reads them in any order into locals that start at their defaults
 * and records each arrival in a bit mask. serialize writes the fields back, skipping optional ones
 * that still hold their default unless the format asks for defaults. Only id is required.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.account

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

object LlmcodeKeySerializer : GeneratedSerializer<LlmcodeKey> {
    /**
     * Indexes 0 to 5 here must match the branches in deserialize, the write order in serialize and
     * the order in childSerializers.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.example.andcode.data.account.LlmcodeKey", this, 6).apply {
        // false marks id as required; the other five elements are optional and may be absent from
        // the input.
        addElement("id", false)
        addElement("name", true)
            addElement("mask", true)
            addElement("status", true)
            addElement("models", true)
            addElement("createdAtMs", true)
    }

    /**
     * Element serializers follow descriptor order, and models reuses the list serializer at index
     * 4 of LlmcodeKey.serializers.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        LlmcodeKey.serializers[4],
        Long.serializer()
    )

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder): LlmcodeKey {
        val composite = decoder.beginStructure(descriptor)
        // Bit values per element: 1 for id, 2 for name, 4 for mask, 8 for status, 0x10 for models
        // and 0x20 for createdAtMs.
        var seen = 0
        // The locals start at the field defaults, so optional fields absent from the input keep
        // them.
        var id: String = ""
        var name: String = ""
        var mask: String = ""
        var status: String = ""
        var models: List<String> = emptyList()
        var createdAtMs: Long = 0L
        var decoding = true

        while (decoding) {
            when (val index = composite.decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE -> decoding = false
                0 -> {
                    id = composite.decodeStringElement(descriptor, 0)
                    seen = seen or 1
                }
                1 -> {
                    name = composite.decodeStringElement(descriptor, 1)
                    seen = seen or 2
                }
                2 -> {
                    mask = composite.decodeStringElement(descriptor, 2)
                    seen = seen or 4
                }
                3 -> {
                    status = composite.decodeStringElement(descriptor, 3)
                    seen = seen or 8
                }
                4 -> {
                    // The current models value is passed as the previous value, for the decoder to
                    // merge or replace.
                    models = composite.decodeSerializableElement(descriptor, 4, LlmcodeKey.serializers[4], models) as List<String>
                    seen = seen or 0x10
                }
                5 -> {
                    createdAtMs = composite.decodeLongElement(descriptor, 5)
                    seen = seen or 0x20
                }
                else -> throw UnknownFieldException(index)
            }
        }

        // endStructure runs before the required check, so the whole object is consumed even when
        // id is missing.
        composite.endStructure(descriptor)
        // Поле id обязательно, остальные берут значения по умолчанию.
        if ((seen and 1) != 1) throwMissingFieldException(seen, 1, descriptor)
        return LlmcodeKey(id, name, mask, status, models, createdAtMs)
    }

    @Suppress("UNCHECKED_CAST")
    override fun serialize(encoder: Encoder, value: LlmcodeKey) {
        val composite = encoder.beginStructure(descriptor)
        composite.encodeStringElement(descriptor, 0, value.id)
        // Optional fields are written only when they differ from the default or the format's
        // encodeDefaults is on; with Json's default settings an empty name is left out.
        if (composite.shouldEncodeElementDefault(descriptor, 1) || value.name != "") {
            composite.encodeStringElement(descriptor, 1, value.name)
        }

        if (composite.shouldEncodeElementDefault(descriptor, 2) || value.mask != "") {
            composite.encodeStringElement(descriptor, 2, value.mask)
        }

        if (composite.shouldEncodeElementDefault(descriptor, 3) || value.status != "") {
            composite.encodeStringElement(descriptor, 3, value.status)
        }

        // The comparison with emptyList is by content, so any empty models list counts as the
        // default.
        if (composite.shouldEncodeElementDefault(descriptor, 4) || value.models != emptyList<Any?>()) {
            composite.encodeSerializableElement(
                descriptor,
                4,
                LlmcodeKey.serializers[4] as KSerializer<List<String>>,
                value.models
            )
        }

        if (composite.shouldEncodeElementDefault(descriptor, 5) || value.createdAtMs != 0L) {
            composite.encodeLongElement(descriptor, 5, value.createdAtMs)
        }

        composite.endStructure(descriptor)
    }

    /**
     * LlmcodeKey has no type parameters, so there are no serializers to supply.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
}
