package billing

import messaging.ReplyListener

// An error that Dart answered: its code, message and details.
class ChannelError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : Exception(message)

// Kind 2: turns Dart's reply on channelName into an outcome for callback.
class ReplyHandler(
    private val callback: (Result<Unit>) -> Unit,
    private val channelName: String,
    @JvmField val kind: Int
) : ReplyListener {
    override fun onKeyEventHandled(o: Any?) {
        callback(
            when {
                o !is List<*> -> Result.failure(ChannelError("channel-error", "Unable to establish connection on channel: '$channelName'.", ""))
                o.size > 1 -> Result.failure(ChannelError(o[0].toString(), o[1] as String?, o[2]))
                else -> Result.success(Unit)
            }
        )
    }
}
