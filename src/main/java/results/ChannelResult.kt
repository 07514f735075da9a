package results

import messaging.CallResult

interface ChannelResult : CallResult {
    fun success(value: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}
