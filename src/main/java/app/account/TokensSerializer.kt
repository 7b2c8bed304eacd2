/*
 * Converts LlmcodeTokens to and from any kotlinx.serialization format by hand. Eight optional
 * elements, indexed 0 to 7 in the descriptor, link childSerializers, serialize and deserialize, so
 * every field keeps one index across all of them. On write, a field at its default value is
 * skipped unless the format asks for defaults. On read, a missing field takes the same default as
 * the data class, so a round trip returns an equal value.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.account

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

// Written in the shape of a plugin-generated serializer, which uses the library's published internals.
internal object TokensSerializer : GeneratedSerializer<LlmcodeTokens> {
    override fun childSerializers(): Array<KSerializer<*>> {
        // Index order is four nullable strings, two booleans, a nullable challenge, then a
        // non-null message. The nullable wrappers allow explicit nulls for those elements.
        return arrayOf(
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            BooleanSerializer,
            BooleanSerializer,
            StringSerializer.nullable,
            StringSerializer
        )
    }

    /**
     * The serial name is fixed, and all elements are optional, so input with any subset of fields,
     * or none, decodes.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        serialName = "com.example.andcode.data.account.LlmcodeTokens",
        generatedSerializer = this,
        elementsCount = 8
    ).also {
        it.addElement("access", true)
        it.addElement("refresh", true)
        it.addElement("userId", true)
        it.addElement("accountId", true)
        it.addElement("emailVerified", true)
        it.addElement("totpRequired", true)
        it.addElement("challenge", true)
        it.addElement("message", true)
    }

    override fun serialize(encoder: Encoder, value: LlmcodeTokens) {
        val output = encoder.beginStructure(descriptor)
        // Null tokens and ids are written only when defaults are requested, and then as explicit
        // nulls.
        if (output.shouldEncodeElementDefault(descriptor, 0) || value.access != null) {
            output.encodeNullableSerializableElement(descriptor, index = 0, serializer = StringSerializer, value = value.access)
        }
        if (output.shouldEncodeElementDefault(descriptor, 1) || value.refresh != null) {
            output.encodeNullableSerializableElement(descriptor, index = 1, serializer = StringSerializer, value = value.refresh)
        }
        if (output.shouldEncodeElementDefault(descriptor, 2) || value.userId != null) {
            output.encodeNullableSerializableElement(descriptor, index = 2, serializer = StringSerializer, value = value.userId)
        }
        if (output.shouldEncodeElementDefault(descriptor, 3) || value.accountId != null) {
            output.encodeNullableSerializableElement(descriptor, index = 3, serializer = StringSerializer, value = value.accountId)
        }
        // Both flags are written only when true or when defaults are requested. For example,
        // totpRequired false is absent from default-skipping output.
        if (output.shouldEncodeElementDefault(descriptor, 4) || value.emailVerified) {
            output.encodeBooleanElement(descriptor, index = 4, value = value.emailVerified)
        }
        if (output.shouldEncodeElementDefault(descriptor, 5) || value.totpRequired) {
            output.encodeBooleanElement(descriptor, index = 5, value = value.totpRequired)
        }
        // The challenge follows the same rule as the other nullable strings.
        if (output.shouldEncodeElementDefault(descriptor, 6) || value.challenge != null) {
            output.encodeNullableSerializableElement(descriptor, index = 6, serializer = StringSerializer, value = value.challenge)
        }
        // An empty message is omitted, matching the empty fallback in deserialize.
        if (output.shouldEncodeElementDefault(descriptor, 7) || value.message != "") {
            output.encodeStringElement(descriptor, index = 7, value = value.message)
        }
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): LlmcodeTokens {
        val input = decoder.beginStructure(descriptor)
        // Locals start at the class defaults except message, where null means not yet seen.
        var access: String? = null
        var refresh: String? = null
        var userId: String? = null
        var accountId: String? = null
        var emailVerified: Boolean = false
        var totpRequired: Boolean = false
        var challenge: String? = null
        var message: String? = null
        var done = false
        while (!done) {
            // Loops until DECODE_DONE. Repeated keys overwrite, and an index outside 0 to 7 throws
            // UnknownFieldException.
            when (val id = input.decodeElementIndex(descriptor)) {
            CompositeDecoder.DECODE_DONE -> done = true
            0 -> {
                // previousValue carries the value already held for this key, and the decoded
                // result, which may be null, replaces it.
                access = input.decodeNullableSerializableElement(descriptor, 0, deserializer = StringSerializer, previousValue = access)
            }
            1 -> {
                refresh = input.decodeNullableSerializableElement(descriptor, 1, deserializer = StringSerializer, previousValue = refresh)
            }
            2 -> {
                userId = input.decodeNullableSerializableElement(descriptor, 2, deserializer = StringSerializer, previousValue = userId)
            }
            3 -> {
                accountId = input.decodeNullableSerializableElement(descriptor, 3, deserializer = StringSerializer, previousValue = accountId)
            }
            4 -> {
                emailVerified = input.decodeBooleanElement(descriptor, index = 4)
            }
            5 -> {
                // totpRequired and challenge are read independently; nothing in this serializer
                // ties them to each other or to access.
                totpRequired = input.decodeBooleanElement(descriptor, index = 5)
            }
            6 -> {
                challenge = input.decodeNullableSerializableElement(descriptor, 6, deserializer = StringSerializer, previousValue = challenge)
            }
            7 -> {
                message = input.decodeStringElement(descriptor, index = 7)
            }
            else -> throw UnknownFieldException(id)
            }
        }
        input.endStructure(descriptor)
        // Uses the full eight-argument constructor so that totpRequired and challenge survive, and
        // only message needs a fallback, to empty. For example, input with totpRequired true and
        // challenge c gives null tokens, emailVerified false and an empty message.
        return LlmcodeTokens(
            access = access,
            refresh = refresh,
            userId = userId,
            accountId = accountId,
            emailVerified = emailVerified,
            totpRequired = totpRequired,
            challenge = challenge,
            message = message ?: "",
        )
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return emptyArray()
    }
}
