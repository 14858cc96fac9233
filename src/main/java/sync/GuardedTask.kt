/*
 * Declares a single method, runTask, that returns an untyped result.
 */
package sync

interface GuardedTask {
    fun runTask(): Any?
}
