// Stands in for a minified library package (Z0), with only the members that this project calls.
package Z0

/** Fetches a value in the coroutine scope g. */
class e_2(@JvmField val g: Any?, @JvmField val fetch: suspend () -> Any?)
