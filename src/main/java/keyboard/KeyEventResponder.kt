/*
 * Declares a responder that is told whether a key event was handled.
 */
package keyboard

interface KeyEventResponder {
    fun onHandled(handled: Boolean)
}
