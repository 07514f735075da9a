package metrics

// Dropped-event counts by log source (each a map of reason to count), the window they cover,
// the database's size in bytes and the app's package name.
data class MetricsSnapshot(
    val timeWindow: LongRange?,
    val entries: List<Pair<Any?, Any?>>?,
    val databaseSize: Long?,
    val packageName: String?
)
