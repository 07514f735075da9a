// Stand-in for the Flutter engine's binary messenger: carries a message sent on a channel, in this
// process, to the Dart-side handler registered under that channel's name and returns its reply.
package flutter

import java.nio.ByteBuffer

class DartMessenger {
    private val handlers = HashMap<String, (ByteBuffer?) -> ByteBuffer?>()

    fun setMessageHandler(channel: String, handler: (ByteBuffer?) -> ByteBuffer?) {
        handlers[channel] = handler
    }

    // With no handler on the channel the reply is null, as when Dart is not listening.
    fun send(channel: String, message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) {
        reply(handlers[channel]?.invoke(message))
    }
}
