/*
 * Tests the DispatchAdapter kinds used on a media timeline. TimelineHolder (kind 23) keeps every
 * event as an encoded segment and writes to its stream only those starting at or after seekTimeUs.
 * Other kinds hand events to an EventSink, scale microsecond timestamps to sample positions, and
 * pass mapper results through.
 */
package timeline

import app.dispatch.DispatchAdapter
import extractor.StreamMetadata
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import mapping.MapperResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import sinks.EventSink

class TimelineTest {
    /**
     * A segment payload is the event's third value as a long, then a string count and that many
     * UTF strings.
     */
    private fun decode(data: ByteArray) = DataInputStream(data.inputStream()).run { readLong() to List(readInt()) { readUTF() } }

    @Test
    fun segmentsAreStoredAndWrittenFromSeekTime() {
        val out = ByteArrayOutputStream()
        val holder = TimelineHolder(out)
        val adapter = DispatchAdapter(holder, 23)
        adapter.accept(TimelineEvent(5_000, listOf("a"), 1)) // no seek: written
        holder.seekTimeUs = 2_000
        // 1 000 µs lies before the 2 000 µs seek time, so it is stored but not written.
        adapter.accept(TimelineEvent(1_000, listOf("b"), 2)) // before seek: stored only
        adapter.accept(TimelineEvent(2_000, listOf("c", "ü"), 3)) // at seek: written
        assertEquals(listOf(5_000L, 1_000L, 2_000L), holder.segments.map { it.startTimeUs })
        assertEquals(2L to listOf("b"), decode(holder.segments[1].data))
        val written = DataInputStream(out.toByteArray().inputStream())
        val segments = ArrayList<Pair<Long, Any>>()
        // The stream repeats this layout: start time as a long, payload length as an int, then the
        // payload bytes.
        while (written.available() > 0) {
            segments.add(written.readLong() to decode(ByteArray(written.readInt()).also { written.readFully(it) }))
        }
        assertEquals(listOf(5_000L to (1L to listOf("a")), 2_000L to (3L to listOf("c", "ü"))), segments)
    }

    @Test
    fun otherKindsHandEventToSink() {
        val event = TimelineEvent(0, emptyList(), 0)
        var got: TimelineEvent? = null
        DispatchAdapter(EventSink { got = it }, 0).accept(event)
        assertSame(event, got)
    }

    @Test
    fun timestampsScaleToSamplesAndClamp() {
        val converter = DispatchAdapter(StreamMetadata(44_100, 100_000), 0)
        // 1.5 s at 44 100 Hz gives 66 150 samples.
        assertEquals(66_150L, converter.toTargetTime(1_500_000))
        // Negative times clamp to 0, and times past the end clamp to 99 999, one below the 100
        // 000-sample length.
        assertEquals(0L, converter.toTargetTime(-1_000_000))
        assertEquals(99_999L, converter.toTargetTime(10_000_000))
    }

    @Test
    fun mapperPassesResultsAndRefusesOthers() {
        val result = object : MapperResult {}
        val mapper = DispatchAdapter(null, 0)
        assertSame(result, mapper.apply(result))
        // Any value that is not a MapperResult makes apply throw ClassCastException.
        assertThrows(ClassCastException::class.java) { mapper.apply("other") }
    }
}
