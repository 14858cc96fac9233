// Stands in for a minified library package (x5), with only the members that this project calls.
package x5

object e_2 {
    /** The part after the last delimiter, or missing when there is none. */
    @JvmStatic
    fun w(s: String, delimiter: Char, missing: String): String = s.substringAfterLast(delimiter, missing)
}
