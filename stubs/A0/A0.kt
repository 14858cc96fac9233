// Stands in for a minified library package (A0), with only the members that this project calls.
package A0

/** Runs the function that it holds. */
class b_2(private val kind: Int, private val target: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        (target as () -> Any?)()
    }
}
