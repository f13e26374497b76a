package metrics

// Why events were dropped; the ordinal is the number stored and uploaded.
enum class DropReason {
    REASON_UNKNOWN,
    MESSAGE_TOO_OLD,
}

data class DroppedEvents(val count: Long, val reason: DropReason)

data class LogSourceMetrics(val logSource: String, val dropped: List<DroppedEvents>)

/** window: the time span since the last metrics upload, as a LongRange of epoch milliseconds. */
data class ClientMetrics(
    val window: LongRange?,
    val logSourceMetrics: List<LogSourceMetrics>,
    val globalMetrics: Any?,
    val appNamespace: String,
)
