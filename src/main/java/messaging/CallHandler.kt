package messaging

import results.ChannelResult

// The engine's handler of method calls on a channel.
interface CallHandler {
    fun onMethodCall(call: MethodInvocation, result: ChannelResult)
}
