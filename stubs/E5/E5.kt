// Stands in for a minified coroutine library package (E5), with only the members that this project calls.
package E5

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** A coroutine scope: the context that its coroutines run in. */
class d_2(@JvmField val context: CoroutineContext = EmptyCoroutineContext)
