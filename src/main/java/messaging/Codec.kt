package messaging

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer

// Turns channel messages into bytes and back; every message and its parts are Serializable.
class Codec {
    fun encode(message: Any?): ByteBuffer {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(message) }
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    fun decode(message: ByteBuffer?): Any? {
        if (message == null) return null
        val bytes = ByteArray(message.remaining()).also { message.get(it) }
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    }
}
