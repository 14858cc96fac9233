// Stands in for a minified library package (v1), with only the members that this project calls.
package v1

import T0.u_2
import U0.v_2

/** Both forward the value and the state to the target c. */
object b_2 {
    @JvmStatic
    fun f(value: Long, state: u_2, c: Any?) = (c as v_2).e(value, state)

    @JvmStatic
    fun g(value: Long, state: u_2, c: Any?) = f(value, state, c)
}
