/*
 * Wraps any throwable as the cause of an unchecked exception.
 */
package errors

class WrappedException(cause: Throwable) : RuntimeException(cause)
