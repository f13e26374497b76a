package backend

import cct.BatchedRequest
import json.EncoderConfig
import java.net.URL

// The log upload backend: how long to wait for an answer, and how request bodies are encoded.
class CctBackend(@JvmField val readTimeout: Int) {
    @JvmField val dataEncoder = DataEncoder(
        EncoderConfig(mapOf(BatchedRequest::class.java to BatchedRequest.ENCODER), emptyMap(), EncoderConfig.NO_ENCODER, true),
    )

    class DataEncoder(@JvmField val payload: Any)
}

data class BackendResponse(val code: Int, val redirectUrl: URL?, val nextRequestMillis: Long)
