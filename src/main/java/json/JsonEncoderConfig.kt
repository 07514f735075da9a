package json

// Encoders by class: an object encoder gives an object's fields by name, a value encoder the
// plain value that stands for it; the fallback gets the values of any other class.
class JsonEncoderConfig(
    @JvmField val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    @JvmField val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    @JvmField val fallbackEncoder: (Any) -> Unit,
    @JvmField val ignoreNulls: Boolean
)
