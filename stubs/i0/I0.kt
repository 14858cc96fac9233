// Stands in for a minified library package (i0), with only the members that this project calls.
package i0

typealias i_2 = concurrent.FutureCompleter

interface k {
    fun h(completer: i_2): Any?
}
