package timeline

import java.io.DataOutputStream
import java.io.OutputStream

class TimelineEvent(@JvmField val startTimeUs: Long, @JvmField val cues: List<String>, @JvmField val durationUs: Long)

class TimelineSegment(@JvmField val startTimeUs: Long, @JvmField val data: ByteArray)

// Keeps every segment of the timeline and writes the ones to be played to its output, each as
// start time, length and encoded bytes.
class TimelineHolder(output: OutputStream) {
    private val output = DataOutputStream(output)
    @JvmField val segments = ArrayList<TimelineSegment>()
    /** -9223372036854775807 (unset) writes every segment. */
    @JvmField var seekTimeUs = -9223372036854775807L

    fun writeSegment(segment: TimelineSegment) {
        output.writeLong(segment.startTimeUs)
        output.writeInt(segment.data.size)
        output.write(segment.data)
        output.flush()
    }
}
