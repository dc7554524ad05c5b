/*
 * Defines the shared Json instance for requests and responses. It registers one generic serializer
 * for both UUID and LocalDate that writes toString() and reads the value back with the given parse
 * function.
 */
package network

import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

// UUID и LocalDate передаются строками: "3f2c...", "2026-12-11"
private class StringFormSerializer<T : Any>(name: String, private val parse: (String) -> T) : KSerializer<T> {
    override val descriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(value.toString())
    /**
     * Parse failures, such as a malformed UUID or date, propagate as exceptions out of decoding.
     */
    override fun deserialize(decoder: Decoder): T = parse(decoder.decodeString())
}

/**
 * Other settings keep their defaults, so unknown keys in the input are rejected.
 */
val appJson = Json {
    serializersModule = SerializersModule {
        contextual(UUID::class, StringFormSerializer("java.util.UUID", UUID::fromString))
        contextual(LocalDate::class, StringFormSerializer("java.time.LocalDate", LocalDate::parse))
    }
}
