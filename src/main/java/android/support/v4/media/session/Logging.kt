/*
 * Logs errors under the given name as the tag, and formats a debug message only when that tag is
 * loggable at DEBUG.
 */
package android.support.v4.media.session

import android.util.Log

// Logging for the transport backend.
object Logging {
    fun getTag(name: String) = name

    fun e(name: String, message: String, error: Throwable) {
        Log.e(getTag(name), message, error)
    }

    fun d(name: String, format: String, arg: Any?) {
        val tag = getTag(name)
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, String.format(format, arg))
    }
}
