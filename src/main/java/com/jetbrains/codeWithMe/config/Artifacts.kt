/*
 * Defines the kotlinx.serialization types of a client configuration, plus three custom serializers
 * that each write a URI, a Message2 or a Payload as one string. Fields that have default values
 * may be missing from the input and decode to those defaults.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A downloadable artifact of a client distribution. */
@Serializable
data class Artifact(val url: String, val checksum: String? = null)

/** The runtime a client is pinned to. */
@Serializable
data class JreInfo(val version: String, val vendor: String? = null)

/** The vendor of a client distribution. */
@Serializable
data class Vendor(val name: String)

/** A tag of a client configuration. */
@Serializable
data class Tag(val name: String)

@Serializable
enum class ConnectionMode { Direct, Relay }

@Serializable
data class Module(val id: String)

@Serializable
data class Extension(val id: String, val version: String? = null)

/**
 * Missing fields decode as not read-only and AccessLevel.Unknown.
 */
@Serializable
data class ConnectionOptions(val readOnly: Boolean = false, val accessLevel: AccessLevel = AccessLevel.Unknown)

@Serializable
enum class AccessLevel { ReadOnly, Edit, FullAccess, Unknown }

/** Writes a [URI] as its string. */
object UriSerializer : KSerializer<URI> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("java.net.URI", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())
  /**
   * The URI constructor throws URISyntaxException on malformed text, so a bad string makes
   * decoding fail.
   */
  override fun deserialize(decoder: Decoder): URI = URI(decoder.decodeString())
}

/** A text message, written as its string. */
@Serializable(with = Message2Serializer::class)
data class Message2(val text: String)

class Message2Serializer private constructor() : KSerializer<Message2> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Message2", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: Message2) = encoder.encodeString(value.text)
  override fun deserialize(decoder: Decoder): Message2 = Message2(decoder.decodeString())

  companion object {
    @JvmField
    val INSTANCE = Message2Serializer()
  }
}

/** Binary data, written as a Base64 string. */
@Serializable(with = PayloadSerializer::class)
class Payload(val bytes: ByteArray) {
  /**
   * Arrays compare by identity, so equality and the hash are defined by content: two Payloads
   * holding the same bytes are equal.
   */
  override fun equals(other: Any?): Boolean = other is Payload && bytes.contentEquals(other.bytes)
  override fun hashCode(): Int = bytes.contentHashCode()
}

class PayloadSerializer private constructor() : KSerializer<Payload> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Payload", PrimitiveKind.STRING)
  /**
   * For example, the bytes 1, 2, 3 encode as "AQID".
   */
  override fun serialize(encoder: Encoder, value: Payload) = encoder.encodeString(Base64.getEncoder().encodeToString(value.bytes))
  /**
   * Text that is not valid Base64 makes the decoder throw IllegalArgumentException.
   */
  override fun deserialize(decoder: Decoder): Payload = Payload(Base64.getDecoder().decode(decoder.decodeString()))

  companion object {
    @JvmField
    val INSTANCE = PayloadSerializer()
  }
}
