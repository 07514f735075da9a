package messaging

// Receives the decoded reply to a message sent on a channel.
interface ReplyListener {
    fun onKeyEventHandled(o: Any?)
}
