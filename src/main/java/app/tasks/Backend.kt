package app.tasks

import json.JsonEncoder
import json.JsonEncoderConfig
import model.BatchRequest
import errors.EncodingFailure
import java.net.URL

// What one upload sends: the backend's URL, the API key or null, and the batch.
class RequestParts(@JvmField val url: URL, @JvmField val apiKey: String?, @JvmField val payload: BatchRequest)

data class BackendResponse(val code: Int, val redirect: URL?, val nextRequestWaitMillis: Long)

// The upload backend's settings; its encoder writes a BatchRequest as {"logRequest": [...]}.
class CctBackend(@JvmField val readTimeout: Int = 40000) {
    @JvmField val encoder = JsonEncoder(
        JsonEncoderConfig(
            mapOf(BatchRequest::class.java to { batch -> mapOf("logRequest" to (batch as BatchRequest).logRequests) }),
            emptyMap(),
            { throw EncodingFailure("Couldn't find encoder for type " + it.javaClass.name) },
            true
        )
    )
}
