package guard

// A task that runs against the event store's database.
interface GuardedTask {
    fun runDatabaseTask(): Any?
}
