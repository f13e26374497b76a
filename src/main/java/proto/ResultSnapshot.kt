package proto

// A batch lookup's answer: when the server read it, and per requested key the document found
// (its fields and update time) or its absence (no fields, no update time).
class ResultSnapshot(private val readTime: Timestamp, private val results: List<Result>) {
    data class Timestamp(val seconds: Long, val nanos: Int)

    class Result(@JvmField val name: String, @JvmField val fields: Map<String, Any?>?, @JvmField val updateTime: Timestamp?)

    fun readTime() = readTime

    fun resultCount() = results.size

    fun resultAt(index: Int) = results[index]
}
