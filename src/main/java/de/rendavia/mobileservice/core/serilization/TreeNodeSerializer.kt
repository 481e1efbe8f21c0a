package de.rendavia.mobileservice.core.serilization

import de.rendavia.mobileservice.product.dto.TreeNodeDto
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * A custom [KSerializer] for handling JSON deserialization of an abstract [TreeNodeDto] class.
 *
 * Distinction is regarded between regular JsonObjects and those, which contain an "items" key and
 * are decoded as a [CategoryTreeNodeDto]. A regular JsonObject is represented by a
 * [ProductTreeNodeDto].
 */
internal object TreeNodeSerializer : KSerializer<TreeNodeDto> {

    /**
     * An object counts as a category node only if it contains this key, whatever the key's value
     * is.
     */
    private const val JSON_KEY_ITEMS = "items"

    /**
     * A class descriptor for [TreeNodeDto] without any element descriptors, built on each access.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("de.rendavia.mobileservice.product.dto.TreeNodeDto") {
        }

    /**
     * Handles the process, of constructing an object from a Json String. Forwards the [Decoder]
     * instance to a more powerful type to make use of dedicated [JsonDecoders][JsonDecoder]
     * functionality.
     *
     * Parsing the whole JsonString ([JsonElement]) to prepare for further CustomDeserialization.
     *
     * @param decoder The decoder to be used, cast to a [JsonDecoder]
     * @return A [ProductTreeNodeDto] in case of a regular JsonObject. Else a [CategoryTreeNodeDto],
     * while handling its lower level structures ("items") as well.
     */
    override fun deserialize(decoder: Decoder): TreeNodeDto {
        // Only JSON input is supported. Any other decoder fails this cast with a
        // ClassCastException.
        return (decoder as JsonDecoder).let { jsonDecoder ->
            deserializeFromNode(jsonDecoder, jsonDecoder.decodeJsonElement())
        }
    }

    /**
     * Recursively handles individual [JsonElements][JsonElement], in case they were described
     * as [TreeNodeDto] elements.
     *
     * This process triggers the decoding of either a [CategoryTreeNodeDto], or of
     * [ProductTreeNodeDto] objects.
     *
     * @param jsonDecoder The decoder to be used, cast to a [JsonDecoder]
     * @param root The root element, which shall be tried to be decoded.
     *
     * @return The object, which was created from decoding the root JsonElement.
     */
    private fun deserializeFromNode(jsonDecoder: JsonDecoder, root: JsonElement): TreeNodeDto {
        // Every element handed in must be a JSON object. jsonObject throws
        // IllegalArgumentException for arrays and primitives.
        return jsonDecoder.json.let { json ->
            root.jsonObject.let {
                // Nodes without "items" become products. There is no type discriminator, so the
                // key alone selects the subclass.
                if (has(it, JSON_KEY_ITEMS)) {
                    // Categories recurse once per nesting level, so call depth grows with the
                    // depth of the tree.
                    parseNode(jsonDecoder, root)
                } else {
                    json.decodeFromJsonElement(TreeNodeDto.ProductTreeNodeDto.serializer(), root)
                }
            }
        }
    }

    /**
     * Particle function for [deserializeFromNode], which is triggered when the JsonObject has an
     * "items" key. In particular, this case handles "Categories", which shall potentially contain
     * JsonChildren defined as [TreeNodeDto].
     *
     * @param decoder The decoder to be used, cast to a [JsonDecoder]
     * @param element A [JsonElement] reference, which is used for accessing a potential child,
     * which shall be parsed as well recursively.
     *
     * @return A [TreeNodeDto] instance, which was parsed from the JsonElement's relevant data.
     */
    private fun parseNode(decoder: JsonDecoder, element: JsonElement): TreeNodeDto {
        return decoder.json.let { json ->
            (element.jsonObject[JSON_KEY_ITEMS]?.takeIf { it !is JsonNull }?.jsonArray
                ?: JsonArray(listOf())).map {
                // Children are decoded before their parent category, in array order. A child that
                // fails to decode aborts the whole tree.
                deserializeFromNode(decoder, it)
            }.toList().let { children ->
                json.decodeFromJsonElement(
                    deserializer = TreeNodeDto.CategoryTreeNodeDto.serializer(),
                    JsonObject(element.jsonObject + (JSON_KEY_ITEMS to JsonArray(listOf()))),
                ).apply {
                    // The generated serializer is handed empty items (a JSON null too); this puts
                    // the recursively decoded children there.
                    items = children
                }
            }
        }
    }

    /**
     * Handles the process, of creating a Json String from the given [TreeNodeDto] instance and
     * it's hierarchy.
     *
     * @param encoder The Encoder, which is used for generating a JsonString
     * @param value The [TreeNodeDto] instance, which will direct the encoding process.
     */
    override fun serialize(encoder: Encoder, value: TreeNodeDto) {
        // Each subclass is written with its own generated serializer and no type tag. Reading it
        // back relies only on the presence of "items".
        when (value) {
            is TreeNodeDto.ProductTreeNodeDto -> {
                encoder.encodeSerializableValue(TreeNodeDto.ProductTreeNodeDto.serializer(), value)
            }

            is TreeNodeDto.CategoryTreeNodeDto -> {
                encoder.encodeSerializableValue(TreeNodeDto.CategoryTreeNodeDto.serializer(), value)
            }
        }
    }

    /**
     * Querying a JsonObject, if it has a specified key, included in a JsonElement.
     *
     * @param jsonObject The JsonObject, which shall be queried for its key.
     * @param key The key, which shall be searched for in the given JsonObject.
     * @return True in case the key was available, else false.
     */
    private fun has(jsonObject: JsonObject, key: String): Boolean {
        // A key whose value is JSON null still counts as present, because only a missing key gives
        // null.
        return jsonObject[key] != null
    }
}
