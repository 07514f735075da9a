/*
 * Builds a broadcast intent carrying the context's name, priority number, extras and attempt. It
 * sets a one-shot elapsed-time alarm that fires after 30 seconds per attempt. An alarm already
 * pending for the same context is kept unless force is true.
 */
package upload

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import core.TransportConfig
import java.util.Objects

// Schedules the upload of a transport context with the system's AlarmManager.
class UploadScheduler(private val context: Context) {
    fun schedule(transport: TransportConfig, attempt: Int, force: Boolean) {
        val intent = Intent("upload.UPLOAD").setPackage(context.packageName)
            .putExtra("backendName", transport.name)
            .putExtra("priority", transport.priority.ordinal)
            .putExtra("extras", transport.extras)
            .putExtra("attempt", attempt)
        // Alarms of one context replace each other; the request code tells contexts apart.
        val requestCode = Objects.hash(transport.name, transport.priority.ordinal, transport.extras.contentHashCode())
        // The request code is also hashed from extras' content, so two equal byte arrays map to
        // the same alarm.
        val flags = PendingIntent.FLAG_IMMUTABLE
        // FLAG_NO_CREATE only looks up; intent matching ignores extras, so a pending alarm with
        // another attempt number still counts as existing.
        if (!force && PendingIntent.getBroadcast(context, requestCode, intent, flags or PendingIntent.FLAG_NO_CREATE) != null) return
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Delay is 30000 ms times attempt: attempt 3 fires 90 s from now, and attempt 0 fires at
        // once. ELAPSED_REALTIME does not wake a sleeping device.
        alarms.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 30_000L * attempt,
            PendingIntent.getBroadcast(context, requestCode, intent, flags)
        )
    }
}
