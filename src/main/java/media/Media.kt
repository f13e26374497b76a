package media

object MediaUtil {
    fun clamp(value: Long, min: Long, max: Long): Long = maxOf(min, minOf(value, max))
}

fun interface ValueConsumer {
    fun accept(value: Any?)
}
