// Stands in for Flutter's io.flutter.view package, with only the members that this project calls.
package io.flutter.view

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

/** The accessibility channel's handler; a is its bridge. */
class b_2(@JvmField var a: Any?)

/** The accessibility bridge of the root view a. */
class q_2(@JvmField val a: View) {
    /** An event of the given type whose source is the node virtualViewId under the root view. */
    fun e(virtualViewId: Int, eventType: Int): AccessibilityEvent = AccessibilityEvent(eventType).apply {
        packageName = a.context.packageName
        setSource(a, virtualViewId)
    }

    fun h(virtualViewId: Int, eventType: Int) = i(e(virtualViewId, eventType))

    /** Sends the event through the root view's parent when accessibility is on. */
    fun i(event: AccessibilityEvent) {
        val manager = a.context.getSystemService(AccessibilityManager::class.java)
        if (manager?.isEnabled == true) a.parent?.requestSendAccessibilityEvent(a, event)
    }
}
