package json

import android.util.JsonWriter
import failures.EncodingFailure
import java.io.Writer

// Which encoder writes which class. An object encoder writes the fields of a JSON object, a value
// encoder a single value; the fallback takes every class that has neither.
class EncoderConfig(
    @JvmField val objectEncoders: Map<Class<*>, Encoder>,
    @JvmField val valueEncoders: Map<Class<*>, Encoder>,
    @JvmField val fallbackEncoder: Encoder,
    @JvmField val ignoreNullValues: Boolean,
) {
    fun interface Encoder {
        fun encode(value: Any, context: JsonEncoderContext)
    }

    companion object {
        @JvmField val NO_ENCODER = Encoder { value, _ ->
            throw EncodingFailure("Couldn't find encoder for type " + value.javaClass.canonicalName)
        }
    }
}

class JsonEncoderContext(
    writer: Writer,
    private val objectEncoders: Map<Class<*>, EncoderConfig.Encoder>,
    private val valueEncoders: Map<Class<*>, EncoderConfig.Encoder>,
    private val fallbackEncoder: EncoderConfig.Encoder,
    private val ignoreNullValues: Boolean,
) {
    @JvmField val jsonWriter = JsonWriter(writer)

    /** Writes obj as one JSON value. */
    fun add(obj: Any?): JsonEncoderContext {
        when (obj) {
            null -> jsonWriter.nullValue()
            is String -> jsonWriter.value(obj)
            is Boolean -> jsonWriter.value(obj)
            is Number -> jsonWriter.value(obj)
            is Collection<*> -> {
                jsonWriter.beginArray()
                obj.forEach { add(it) }
                jsonWriter.endArray()
            }
            is Map<*, *> -> {
                jsonWriter.beginObject()
                obj.forEach { (key, value) -> add(key.toString(), value) }
                jsonWriter.endObject()
            }
            else -> {
                val valueEncoder = valueEncoders[obj.javaClass]
                if (valueEncoder != null) {
                    valueEncoder.encode(obj, this)
                } else {
                    jsonWriter.beginObject()
                    (objectEncoders[obj.javaClass] ?: fallbackEncoder).encode(obj, this)
                    jsonWriter.endObject()
                }
            }
        }
        return this
    }

    /** Writes one field of the object being encoded. */
    fun add(name: String, value: Any?): JsonEncoderContext {
        if (value == null && ignoreNullValues) return this
        jsonWriter.name(name)
        return add(value)
    }

    // add closes every object and array it opens, so only the buffered text is left to write out.
    fun finishNesting() = jsonWriter.flush()
}
