package messaging

// A method call from Dart: the method's name and a map of its arguments.
class MethodInvocation(@JvmField val method: String, @JvmField val arguments: Map<String, Any?>?) {
    fun argument(key: String): Any? = arguments?.get(key)
}
