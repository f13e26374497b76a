package model

// A document's update time on the server; NONE for a document that does not exist.
data class RecordVersion(val seconds: Long, val nanos: Int) {
    companion object {
        @JvmField val NONE = RecordVersion(0, 0)
    }
}

// A document as read: found (with fields), known to be missing, or of unknown state.
class DocumentRecord(
    @JvmField val key: String,
    @JvmField val version: RecordVersion,
    @JvmField val type: Type,
    @JvmField val readTime: RecordVersion = RecordVersion.NONE,
    @JvmField val fields: Map<String, Any?> = emptyMap(),
    private val localMutations: Boolean = false,
) {
    enum class Type { FOUND, NO_DOCUMENT, UNKNOWN }

    fun isFoundDocument() = type == Type.FOUND

    fun isNoDocument() = type == Type.NO_DOCUMENT

    fun hasLocalMutations() = localMutations

    override fun toString() = "DocumentRecord($key, $type, $version)"
}
