package extractor

fun interface TimestampConverter {
    fun toTargetTime(timeUs: Long): Long
}

// An audio stream's sample rate in Hz and its length in samples.
class StreamMetadata(@JvmField val sampleRate: Int, @JvmField val totalSamples: Long)
