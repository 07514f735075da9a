/*
 * Wraps the event store that the metrics-reset task works on.
 */
package upload

import persistence.EventStore

class MetricsUploader(@JvmField val store: EventStore)
