// Stands in for a minified library package (U0), with only the members that this project calls.
package U0

import T0.u_2

interface v_2 {
    fun e(value: Long, state: u_2)
}
