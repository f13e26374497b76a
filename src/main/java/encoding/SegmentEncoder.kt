package encoding

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object SegmentEncoder {
    // Duration, cue count, then each cue as UTF-8; DataInputStream reads it back in that order.
    fun encode(cues: List<String>, durationUs: Long): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeLong(durationUs)
            out.writeInt(cues.size)
            cues.forEach { out.writeUTF(it) }
        }
        return bytes.toByteArray()
    }
}
