package metrics

import flutter.DartMessenger
import messaging.Codec
import messaging.ReplyListener

// A message channel to Dart; built with no arguments, it gathers the parts of a MetricsSnapshot.
class BasicChannel(
    private val messenger: DartMessenger?,
    private val name: String?,
    private val codec: Codec?,
    taskQueue: Any?
) {
    constructor() : this(null, null, null, null)

    @JvmField var timeWindow: LongRange? = null
    @JvmField var entries: MutableList<Pair<Any?, Any?>>? = null
    @JvmField var state: Long? = null
    @JvmField var namespace: String? = null

    fun send(message: Any?, reply: ReplyListener) {
        messenger!!.send(name!!, codec!!.encode(message)) { reply.onKeyEventHandled(codec.decode(it)) }
    }
}
