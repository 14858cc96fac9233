package requests

import common.RequestEntry

/** The pending requests, locked on the list itself. */
class RequestRegistry {
    /**
     * Lock on this list whenever it is read or changed.
     */
    @JvmField
    val pending = ArrayList<RequestEntry>()
}
