package cct

import android.util.JsonReader
import android.util.JsonToken
import json.EncoderConfig
import java.io.Reader

// The body of one upload: the batched log requests, sent as {"logRequest": [...]}.
class BatchedRequest(@JvmField val logRequests: List<Any?>) {
    companion object {
        @JvmField val ENCODER = EncoderConfig.Encoder { value, context ->
            context.add("logRequest", (value as BatchedRequest).logRequests)
        }
    }
}

object JsonUtils {
    class LogResponse(@JvmField val nextRequestMillis: Long)

    // The server answers {"nextRequestWaitMillis": N}; JSON may carry the 64-bit N as a string.
    fun parseResponse(reader: Reader): LogResponse {
        val json = JsonReader(reader)
        var next = 0L
        json.beginObject()
        while (json.hasNext()) {
            if (json.nextName() == "nextRequestWaitMillis") {
                next = if (json.peek() == JsonToken.STRING) json.nextString().toLong() else json.nextLong()
            } else {
                json.skipValue()
            }
        }
        json.endObject()
        return LogResponse(next)
    }
}
