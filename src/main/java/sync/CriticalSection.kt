/*
 * A single-method callback whose execute returns an arbitrary value.
 */
package sync

fun interface CriticalSection {
    fun execute(): Any?
}
