/*
 * Declares a scheduling callback and two holders that pair uploading and initialisation with an
 * EventStore.
 */
package scheduling

import contexts.SendContext
import store.EventStore

fun interface WorkScheduler {
    fun schedule(context: SendContext, attempt: Int, force: Boolean)
}

class Uploader(@JvmField val metricsStore: EventStore)

class WorkInitializer(@JvmField val store: EventStore, @JvmField val workScheduler: WorkScheduler)
