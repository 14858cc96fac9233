/*
 * Declares a source whose get returns a value, possibly null.
 */
package provide

interface Source {
    fun get(): Any?
}
