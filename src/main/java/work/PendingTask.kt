/*
 * Names a kind of Runnable as a pending task and adds no methods.
 */
package work

interface PendingTask : Runnable
