// Stands in for a minified library package (c2), with only the members that this project calls.
package c2

class C_2(@JvmField val c: Any?)
