package functions

fun interface ValueFunction {
    fun apply(input: Any?): Any?
}
