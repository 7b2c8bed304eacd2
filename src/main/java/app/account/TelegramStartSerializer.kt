/*
 * Converts LlmcodeTelegramStart to and from any kotlinx.serialization format by hand, field by
 * field. The descriptor lists three optional elements. Their indices 0, 1 and 2 tie
 * childSerializers, serialize and deserialize together, so all four must change together when a
 * field is added or reordered. Writing drops fields that still hold their defaults, and reading
 * fills absent fields with the same defaults, so a round trip keeps the value.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.account

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

// Written in the shape of a plugin-generated serializer, which uses the library's published internals.
internal object TelegramStartSerializer : GeneratedSerializer<LlmcodeTelegramStart> {
    override fun childSerializers(): Array<KSerializer<*>> {
        // The order must follow the element indices: string, string, long for loginCode, botUrl
        // and expiresAtMs.
        return arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, LongSerializer)
    }

    /**
     * The serial name is fixed text, so moving or renaming the class leaves it unchanged. Every
     * element is marked optional, so input may omit any of them.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        serialName = "com.example.andcode.data.account.LlmcodeTelegramStart",
        generatedSerializer = this,
        elementsCount = 3
    ).also {
        it.addElement("loginCode", true)
        it.addElement("botUrl", true)
        it.addElement("expiresAtMs", true)
    }

    override fun serialize(encoder: Encoder, value: LlmcodeTelegramStart) {
        val output = encoder.beginStructure(descriptor)
        // A field equal to its default is written only when the format asks for defaults. For
        // example, an empty loginCode is otherwise left out.
        if (output.shouldEncodeElementDefault(descriptor, 0) || value.loginCode != "") {
            output.encodeStringElement(descriptor, index = 0, value = value.loginCode)
        }
        if (output.shouldEncodeElementDefault(descriptor, 1) || value.botUrl != "") {
            output.encodeStringElement(descriptor, index = 1, value = value.botUrl)
        }
        if (output.shouldEncodeElementDefault(descriptor, 2) || value.expiresAtMs != 0L) {
            output.encodeLongElement(descriptor, index = 2, value = value.expiresAtMs)
        }
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): LlmcodeTelegramStart {
        val input = decoder.beginStructure(descriptor)
        // Null marks a string not yet seen. expiresAtMs starts at 0, its class default, so an
        // absent value needs no extra check.
        var loginCode: String? = null
        var botUrl: String? = null
        var expiresAtMs: Long = 0L
        var done = false
        while (!done) {
            // Reads element indices until DECODE_DONE. A repeated key overwrites the earlier
            // value, and any index outside 0 to 2 throws UnknownFieldException.
            when (val id = input.decodeElementIndex(descriptor)) {
            CompositeDecoder.DECODE_DONE -> done = true
            0 -> {
                loginCode = input.decodeStringElement(descriptor, index = 0)
            }
            1 -> {
                botUrl = input.decodeStringElement(descriptor, index = 1)
            }
            2 -> {
                expiresAtMs = input.decodeLongElement(descriptor, index = 2)
            }
            else -> throw UnknownFieldException(id)
            }
        }
        input.endStructure(descriptor)
        // Absent strings fall back to empty, matching the class defaults. For example, input
        // holding only expiresAtMs 5 yields an empty code and an empty link.
        return LlmcodeTelegramStart(
            loginCode = loginCode ?: "",
            botUrl = botUrl ?: "",
            expiresAtMs = expiresAtMs,
        )
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return emptyArray()
    }
}
