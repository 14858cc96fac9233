// Stands in for a minified library package (p5), with only the members that this project calls.
package p5

object g_2 {
    @JvmStatic
    fun a(x: Any?, y: Any?): Boolean = x == y
}

class l_2 {
    @JvmField
    var X = false
}
