// Stands in for a minified library package (U), with only the members that this project calls.
package U

interface a_2 {
    fun apply(o: Any?): L3.b_2
}
