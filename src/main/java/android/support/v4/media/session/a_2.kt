package android.support.v4.media.session

import android.util.Log

// Logging for the transport backend.
object a_2 {
    fun u(name: String) = name

    fun n(name: String, message: String, error: Throwable) {
        Log.e(u(name), message, error)
    }

    fun h(name: String, format: String, arg: Any?) {
        val tag = u(name)
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, String.format(format, arg))
    }
}
