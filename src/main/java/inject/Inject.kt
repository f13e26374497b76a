package inject

// A dependency that may become available later; its handler runs once it is.
fun interface ValueProvider {
    fun get(): Any?
}

fun interface DeferredHandler {
    fun handle(provider: ValueProvider)
}
