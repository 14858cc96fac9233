/*
 * Declares a scheduler for sending a transport context's events, and an initializer holding a
 * store and a scheduler.
 */
package scheduling

import runtime.SendContext

interface WorkScheduler {
    fun schedule(context: SendContext, attempt: Int, force: Boolean)
}

class WorkInitializer(@JvmField val store: Any, @JvmField val scheduler: WorkScheduler)
