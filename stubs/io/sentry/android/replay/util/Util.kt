// Stands in for the Sentry Android SDK's replay util package, with only the members that this project calls.
package io.sentry.android.replay.util

import android.util.Log

/** A view of a text layout: dominant colour, line count, line top, bottom, left and right. */
interface l_2 {
    fun A(): Int?
    fun w(): Int
    fun o(i: Int): Int
    fun u(i: Int): Int
    fun K(i: Int): Float
    fun x(i: Int): Float
}

/** Runs the task and logs what it throws under the task's name. */
class h_2(private val task: Runnable, private val name: String) : Runnable {
    override fun run() {
        try {
            task.run()
        } catch (e: Throwable) {
            Log.e("Sentry", "Failed to execute task $name", e)
        }
    }
}
