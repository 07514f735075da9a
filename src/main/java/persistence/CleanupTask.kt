package persistence

import android.database.sqlite.SQLiteDatabase

// Deletes the events older than cutoff and returns how many.
class CleanupTask(private val store: EventStore, private val cutoff: Long) : (SQLiteDatabase) -> Any? {
    override fun invoke(database: SQLiteDatabase): Any? =
        database.delete("events", "timestamp_ms < ?", arrayOf(cutoff.toString()))
}
