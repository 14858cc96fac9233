// Stands in for a minified library package (L3), with only the members that this project calls.
package L3

/** A future result. */
interface b_2
