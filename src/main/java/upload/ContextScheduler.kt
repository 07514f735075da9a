/*
 * Pairs an event store with the UploadScheduler that sets upload alarms.
 */
package upload

import persistence.EventStore

class ContextScheduler(@JvmField val store: EventStore, @JvmField val scheduler: UploadScheduler)
