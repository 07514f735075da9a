/*
 * Opens events.db at schema version 1 and creates four tables on first open. It seeds the single
 * global state row with the clock's current time as the last metrics upload. Callers reach the
 * writable database through database() and make work atomic through inTransaction; tryWithCursor
 * closes a cursor once its handler returns.
 */
package persistence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// The SQLite store of transport contexts, their events and the counts of dropped events.
class EventStore(
    @JvmField val context: Context,
    @JvmField val clock: Clock,
    @JvmField val config: Config
) : SQLiteOpenHelper(context, "events.db", null, 1) {

    /**
     * The store's time source; tests pass a lambda over a mutable var to move time forward.
     */
    fun interface Clock {
        fun now(): Long
    }

    class Config(@JvmField val eventCleanupAge: Long)

    /**
     * Each call asks the helper for the writable database, which opens the file and runs onCreate
     * on first use.
     */
    fun database(): SQLiteDatabase = writableDatabase

    // Runs the task with the database in one transaction and returns its value.
    fun inTransaction(task: (SQLiteDatabase) -> Any?): Any? {
        val database = database()
        database.beginTransaction()
        try {
            // If task throws, setTransactionSuccessful is skipped, so endTransaction rolls back
            // all its changes and the exception propagates.
            val value = task(database)
            database.setTransactionSuccessful()
            return value
        } finally {
            database.endTransaction()
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // extras is TEXT; the scheduling test stores Base64 text here and expects the decoded
        // bytes in the alarm intent.
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, timestamp_ms INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        // Seeds the one state row that the metrics window reads its start from; longForQuery on an
        // empty table would throw.
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.now()))
    }

    /**
     * Empty: the version is fixed at 1, so there is no upgrade path.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        // The handler's value; the cursor is closed afterwards.
        fun tryWithCursor(cursor: Cursor, handler: (Cursor) -> Any?): Any? = cursor.use(handler)
    }
}
