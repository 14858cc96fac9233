// Stands in for a minified library package (f0), with only the members that this project calls.
package f0

/** Calls the block and gives null. */
class c_2(private val block: (Any?) -> Unit) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? {
        block(p)
        return null
    }
}
