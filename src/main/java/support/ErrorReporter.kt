package support

/**
 * Throws an IllegalStateException with an assertion prefix and never returns normally.
 */
object ErrorReporter {
    fun fail(message: String) {
        throw IllegalStateException("INTERNAL ASSERTION FAILED: $message")
    }
}
