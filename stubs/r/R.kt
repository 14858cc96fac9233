// Stands in for a minified library package (r), with only the members that this project calls.
package r

interface a_2 {
    fun apply_2(o: Any?): Any?
}
