/*
 * Converts LlmcodeTelegramStatus to and from any kotlinx.serialization format by hand. Seven
 * optional elements, indexed 0 to 6 in the descriptor, link childSerializers, serialize and
 * deserialize. A field that is added or moved must therefore change in all of them at the same
 * index. On write, fields still at their defaults are left out unless the format asks for
 * defaults. On read, absent fields are restored to the same defaults as the data class, including
 * status expired.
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
internal object TelegramStatusSerializer : GeneratedSerializer<LlmcodeTelegramStatus> {
    override fun childSerializers(): Array<KSerializer<*>> {
        // Indices 1 to 4 are wrapped as nullable so that access, refresh, userId and accountId may
        // carry an explicit null.
        return arrayOf(
            StringSerializer,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            BooleanSerializer,
            StringSerializer
        )
    }

    /**
     * The serial name is fixed and independent of the package. Every element is optional, so an
     * empty object decodes to the all-default status.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        serialName = "com.example.andcode.data.account.LlmcodeTelegramStatus",
        generatedSerializer = this,
        elementsCount = 7
    ).also {
        it.addElement("status", true)
        it.addElement("access", true)
        it.addElement("refresh", true)
        it.addElement("userId", true)
        it.addElement("accountId", true)
        it.addElement("emailVerified", true)
        it.addElement("message", true)
    }

    override fun serialize(encoder: Encoder, value: LlmcodeTelegramStatus) {
        val output = encoder.beginStructure(descriptor)
        // This comparison and the fallback in deserialize both use expired, so a dropped status
        // reads back unchanged. The two must stay equal.
        if (output.shouldEncodeElementDefault(descriptor, 0) || value.status != "expired") {
            output.encodeStringElement(descriptor, index = 0, value = value.status)
        }
        // When defaults are requested, a null token is written as an explicit null. Otherwise only
        // a non-null token is written.
        if (output.shouldEncodeElementDefault(descriptor, 1) || value.access != null) {
            output.encodeNullableSerializableElement(descriptor, index = 1, serializer = StringSerializer, value = value.access)
        }
        if (output.shouldEncodeElementDefault(descriptor, 2) || value.refresh != null) {
            output.encodeNullableSerializableElement(descriptor, index = 2, serializer = StringSerializer, value = value.refresh)
        }
        if (output.shouldEncodeElementDefault(descriptor, 3) || value.userId != null) {
            output.encodeNullableSerializableElement(descriptor, index = 3, serializer = StringSerializer, value = value.userId)
        }
        if (output.shouldEncodeElementDefault(descriptor, 4) || value.accountId != null) {
            output.encodeNullableSerializableElement(descriptor, index = 4, serializer = StringSerializer, value = value.accountId)
        }
        // A false emailVerified is omitted unless defaults are requested, since false is its
        // default.
        if (output.shouldEncodeElementDefault(descriptor, 5) || value.emailVerified) {
            output.encodeBooleanElement(descriptor, index = 5, value = value.emailVerified)
        }
        if (output.shouldEncodeElementDefault(descriptor, 6) || value.message != "") {
            output.encodeStringElement(descriptor, index = 6, value = value.message)
        }
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): LlmcodeTelegramStatus {
        val input = decoder.beginStructure(descriptor)
        // For status and message, a null local means the key has not been seen yet. The token
        // fields use null both as unseen and as their real default.
        var status: String? = null
        var access: String? = null
        var refresh: String? = null
        var userId: String? = null
        var accountId: String? = null
        var emailVerified: Boolean = false
        var message: String? = null
        var done = false
        while (!done) {
            // Loops until DECODE_DONE. A repeated key replaces the earlier value, and any index
            // outside 0 to 6 throws UnknownFieldException.
            when (val id = input.decodeElementIndex(descriptor)) {
            CompositeDecoder.DECODE_DONE -> done = true
            0 -> {
                status = input.decodeStringElement(descriptor, index = 0)
            }
            1 -> {
                // previousValue passes the value already held for this key, and the decoded
                // result, which may be null, replaces it.
                access = input.decodeNullableSerializableElement(descriptor, 1, deserializer = StringSerializer, previousValue = access)
            }
            2 -> {
                refresh = input.decodeNullableSerializableElement(descriptor, 2, deserializer = StringSerializer, previousValue = refresh)
            }
            3 -> {
                userId = input.decodeNullableSerializableElement(descriptor, 3, deserializer = StringSerializer, previousValue = userId)
            }
            4 -> {
                accountId = input.decodeNullableSerializableElement(descriptor, 4, deserializer = StringSerializer, previousValue = accountId)
            }
            5 -> {
                emailVerified = input.decodeBooleanElement(descriptor, index = 5)
            }
            6 -> {
                message = input.decodeStringElement(descriptor, index = 6)
            }
            else -> throw UnknownFieldException(id)
            }
        }
        input.endStructure(descriptor)
        // status and message fall back to expired and empty. For example, input holding only
        // message ok yields status expired, null tokens and emailVerified false.
        return LlmcodeTelegramStatus(
            status = status ?: "expired",
            access = access,
            refresh = refresh,
            userId = userId,
            accountId = accountId,
            emailVerified = emailVerified,
            message = message ?: "",
        )
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return emptyArray()
    }
}
