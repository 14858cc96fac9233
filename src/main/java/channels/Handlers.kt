package channels

import app.bridge.DispatchAdapter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.a_2

/** Answers "getKeyboardState" with the pressed keys that the adapter's delegate maps, or none. */
class KeyboardHandler(private val adapter: DispatchAdapter) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: a_2) {
        // A null delegate answers an empty map. The copy is a HashMap, whatever map type the
        // delegate holds.
        when (call.method) {
            "getKeyboardState" -> result.a(HashMap(adapter.delegate as Map<*, *>? ?: emptyMap<Any, Any>()))
            else -> result.c()
        }
    }
}

/** Sets and gets the content sensitivity of the view that the adapter's delegate holds. */
class SensitiveContentHandler(private val adapter: DispatchAdapter) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: a_2) {
        // The delegate must be a View, or every call, known or not, throws ClassCastException
        // here.
        val view = adapter.delegate as android.view.View
        when (call.method) {
            "SensitiveContent.setContentSensitivity" -> {
                // The argument must be an Int; any other type throws ClassCastException before a
                // reply is sent.
                view.contentSensitivity = call.arguments as Int
                result.a(null)
            }
            "SensitiveContent.getContentSensitivity" -> result.a(view.contentSensitivity)
            else -> result.c()
        }
    }
}
