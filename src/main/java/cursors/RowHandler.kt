/*
 * Groups cursor rows into per-source maps of reason to count. It then fills the builder with those
 * entries, the window since the last metrics upload, the database size and the package name, and
 * returns them as a snapshot.
 */
package cursors

import android.database.Cursor
import android.database.DatabaseUtils
import metrics.BasicChannel
import metrics.MetricsSnapshot
import persistence.EventStore

// Kind 3: reads dropped-event rows (log_source, reason, count) into a MetricsSnapshot.
class RowHandler(
    private val store: EventStore,
    private val logSources: HashMap<Any?, Any?>,
    private val builder: BasicChannel,
    @JvmField val kind: Int
) : (Cursor) -> Any? {
    override fun invoke(cursor: Cursor): Any? {
        // logSources is the caller's map and is only added to, so sources already in it stay in
        // the result.
        while (cursor.moveToNext()) {
            @Suppress("UNCHECKED_CAST")
            val reasons = logSources.getOrPut(cursor.getString(0)) { HashMap<Int, Long>() } as HashMap<Int, Long>
            // A repeated source and reason keeps the last row's count; counts are not summed.
            reasons[cursor.getInt(1)] = cursor.getLong(2)
        }
        val database = store.database()
        val start = DatabaseUtils.longForQuery(database, "SELECT last_metrics_upload_ms FROM global_log_event_state", null)
        builder.entries = logSources.toList().toMutableList()
        builder.timeWindow = start..store.clock.now()
        // Size in bytes is page count times page size, so 3 pages of 4096 bytes give 12288.
        builder.state = DatabaseUtils.longForQuery(database, "PRAGMA page_count", null) * database.pageSize
        builder.namespace = store.context.packageName
        return MetricsSnapshot(builder.timeWindow, builder.entries, builder.state, builder.namespace)
    }
}
