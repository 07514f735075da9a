package results

// The engine's answer to one method call.
interface ChannelResult {
    fun success(value: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}
