/*
 * Runs a task on a given executor through one static call.
 */
package executors

import java.util.concurrent.Executor

object Runner {
    @JvmStatic
    fun execute(executor: Executor, task: Runnable) = executor.execute(task)
}
