// Stands in for a minified library package (B), with only the members that this project calls.
package B

import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.Scope
import io.sentry.android.core.internal.gestures.g_2

/** Kind 15 puts transaction a on scope b when it has none; kind 18 takes gesture listener a's transaction off it. */
class e_2(private val kind: Int, private val a: Any?, private val b: Any?) : Scope.IWithTransaction {
    override fun accept(transaction: ITransaction?) {
        val scope = b as IScope
        when (kind) {
            15 -> if (transaction == null) scope.setTransaction(a as ITransaction)
            18 -> if (transaction != null && transaction == (a as g_2).X) scope.setTransaction(null)
        }
    }
}
