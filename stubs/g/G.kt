// Stands in for a minified library package (g), with only the members that this project calls.
package g

interface b_2 {
    fun a(o: Any?)
}
