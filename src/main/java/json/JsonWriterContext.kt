/*
 * Writes plain values directly, collections as arrays and maps as objects. Any other object is
 * mapped through its class's encoder, and the result is written by the same recursive add. Output
 * is buffered in the JsonWriter until finish flushes it.
 */
package json

import android.util.JsonWriter
import java.io.Writer

// Writes values as JSON to writer, objects through the encoders registered for their class.
class JsonWriterContext(
    @JvmField val writer: Writer,
    private val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    private val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    private val fallbackEncoder: (Any) -> Unit,
    private val ignoreNulls: Boolean
) {
    private val json = JsonWriter(writer)

    fun add(value: Any?): JsonWriterContext {
        when (value) {
            null -> json.nullValue()
            is String -> json.value(value)
            is Boolean -> json.value(value)
            is Number -> json.value(value)
            is Collection<*> -> {
                json.beginArray()
                // Each element goes back through add, so nested lists, maps and encoded objects
                // work at any depth.
                value.forEach { add(it) }
                json.endArray()
            }
            is Map<*, *> -> {
                json.beginObject()
                for ((key, field) in value) {
                    // With ignoreNulls, a null field is dropped together with its name, so
                    // {a=null, b=1} writes {"b":1}; nulls in lists or at top level still write
                    // null.
                    if (field == null && ignoreNulls) continue
                    // Keys are written through toString, so an integer key 1 becomes the name "1".
                    json.name(key.toString())
                    add(field)
                }
                json.endObject()
            }
            else -> {
                // Lookup is by exact class, so a subclass of a registered class does not match
                // either map.
                val objectEncoder = objectEncoders[value.javaClass]
                val valueEncoder = valueEncoders[value.javaClass]
                // When neither encoder matches, the fallback gets the value and this writer writes
                // nothing for it.
                when {
                    // An object encoder wins when both exist; its map goes through the Map branch,
                    // so ignoreNulls applies to its fields.
                    objectEncoder != null -> add(objectEncoder(value))
                    valueEncoder != null -> add(valueEncoder(value))
                    else -> fallbackEncoder(value)
                }
            }
        }
        return this
    }

    /**
     * Flushes the JsonWriter so buffered JSON reaches writer; neither is closed.
     */
    fun finish() = json.flush()
}
