/*
 * Runs MultiTaskHandler's database tasks against a real EventStore whose clock reads the now
 * field. Kind 1 builds dropped-event metrics and kind 2 deletes events older than the cleanup age.
 * Kind 3 with MetricsUploader clears dropped counts and stamps the upload time. Kind 0 with
 * ContextScheduler sets one alarm per context that has events.
 */
package app.tasks

import android.app.AlarmManager
import android.content.Context
import android.util.Base64
import metrics.MetricsSnapshot
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import persistence.EventStore
import upload.ContextScheduler
import upload.MetricsUploader
import upload.UploadScheduler

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private var now = 1_000_000_000L
    /**
     * The clock lambda reads now on every call, so changing now moves the store's time; the
     * cleanup age is seven days.
     */
    private val store = EventStore(context, { now }, EventStore.Config(7 * DAY))
    /**
     * Opening the database here runs onCreate, which stamps the state row with the starting now.
     */
    private val db = store.database()
    private fun insert(sql: String, vararg rows: Array<Any?>) = rows.forEach { db.execSQL(sql, it) }

    @Test
    fun droppedEventMetrics() {
        // created equals the state row's time, because the database was opened at field
        // initialisation.
        val created = now
        now += 5000
        // With no dropped rows the entries are an empty list, not null.
        assertEquals(emptyList<Any>(), (MultiTaskHandler(1, store).runDatabaseTask() as MetricsSnapshot).entries)
        insert("INSERT INTO log_event_dropped VALUES (?, ?, ?)", arrayOf("a", 1, 3), arrayOf("a", 2, 4), arrayOf("b", 1, 5))
        val snapshot = MultiTaskHandler(1, store).runDatabaseTask() as MetricsSnapshot
        // Rows group by source, so a has two reasons and b one; counts come back as Long.
        assertEquals(mapOf("a" to mapOf(1 to 3L, 2 to 4L), "b" to mapOf(1 to 5L)), snapshot.entries!!.toMap())
        // The window runs from creation to now, 5000 later.
        assertEquals(created..now, snapshot.timeWindow)
        assertEquals(context.packageName, snapshot.packageName)
        // Only checks that the size is positive, since page count and size depend on SQLite.
        assert(snapshot.databaseSize!! > 0)
    }

    @Test
    fun cleanupDeletesEventsOlderThanTheAge() {
        // At now, event 1 is 2 days old and event 2 is 10 days old, so only event 2 is past the
        // 7-day age.
        insert("INSERT INTO events VALUES (?, 1, ?)", arrayOf(1, now - 2 * DAY), arrayOf(2, now - 10 * DAY))
        // The task's value is the number of deleted rows.
        assertEquals(1, MultiTaskHandler(2, store).runDatabaseTask())
        // The one remaining event is id 1.
        assertEquals(1L, db.compileStatement("SELECT _id FROM events").simpleQueryForLong())
    }

    @Test
    fun metricsResetAfterUpload() {
        insert("INSERT INTO log_event_dropped VALUES ('a', 1, 3)")
        now += 42
        MultiTaskHandler(3, MetricsUploader(store)).runDatabaseTask()
        assertEquals(0L, db.compileStatement("SELECT count(*) FROM log_event_dropped").simpleQueryForLong())
        // The upload time becomes the clock's value, now plus 42.
        assertEquals(now, db.compileStatement("SELECT last_metrics_upload_ms FROM global_log_event_state").simpleQueryForLong())
    }

    @Test
    fun contextsWithEventsAreScheduledOnce() {
        val extras = Base64.encodeToString("x".toByteArray(), Base64.DEFAULT)
        // Priorities are stored as numbers 2, 0 and 1; context one's extras are Base64 text of x.
        insert("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", arrayOf(1, "one", 2, extras), arrayOf(2, "two", 0, null), arrayOf(3, "three", 1, null))
        // Context 1 has two events, context 2 one and context 3 none.
        insert("INSERT INTO events VALUES (?, ?, 0)", arrayOf(1, 1), arrayOf(2, 1), arrayOf(3, 2))
        MultiTaskHandler(0, ContextScheduler(store, UploadScheduler(context))).runDatabaseTask()
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        val scheduled = alarms.map { shadowOf(it.operation).savedIntent }.map {
            listOf(it.getStringExtra("backendName"), it.getIntExtra("priority", -1), it.getByteArrayExtra("extras")?.let(::String), it.getIntExtra("attempt", 0))
        }
        // Context three has no events, so it gets no alarm; each alarm is attempt 1 with the
        // decoded extras.
        assertEquals(setOf(listOf("one", 2, "x", 1), listOf("two", 0, null, 1)), scheduled.toSet())
        // Two alarms, not three: context one's two events schedule it once.
        assertEquals(2, scheduled.size)
    }

    private companion object {
        /**
         * One day in milliseconds.
         */
        const val DAY = 86_400_000L
    }
}
