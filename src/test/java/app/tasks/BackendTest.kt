/*
 * Sends batches through MultiTaskHandler's sendRequest to a local UploadServer and checks the
 * BackendResponse. It covers success, redirect, server error, an unreachable host and a batch that
 * can't be encoded. It also checks the exact JSON body and request headers.
 */
package app.tasks

import backend.UploadServer
import model.BatchRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val server = UploadServer()
    /**
     * The second entry has a null field, so the expected body shows it dropped under the encoder's
     * ignoreNulls.
     */
    private val batch = BatchRequest(listOf(mapOf("source" to 1, "events" to listOf("e1")), mapOf("source" to 2, "skipped" to null)))
    private fun send(url: URL = server.url, request: BatchRequest = batch) =
        MultiTaskHandler(0, CctBackend()).sendRequest(RequestParts(url, "key", request))

    @After
    fun stop() = server.close()

    @Test
    fun sendsGzipJsonAndReadsTheWait() {
        server.nextRequestWaitMillis = "5000"
        assertEquals(BackendResponse(200, null, 5000), send())
        server.gzip = true
        assertEquals(BackendResponse(200, null, 5000), send())
        // The body the server received matches the encoder's {"logRequest": [...]} shape, minus
        // the null field.
        assertEquals("""{"logRequest":[{"source":1,"events":["e1"]},{"source":2}]}""", server.bodies[0])
        val headers = server.headers[0]
        // The request carries gzip Content-Encoding, a JSON content type and the API key from
        // RequestParts.
        assertEquals(listOf("gzip", "application/json", "key"), listOf("Content-Encoding", "Content-Type", "X-Goog-Api-Key").map(headers::getFirst))
    }

    @Test
    fun redirectsAndFailures() {
        server.status = 302
        server.location = "http://127.0.0.1:1/next"
        // The Location header comes back as redirect, and the wait defaults to 0.
        assertEquals(BackendResponse(302, URL("http://127.0.0.1:1/next"), 0), send())
        server.status = 503
        server.location = null
        assertEquals(BackendResponse(503, null, 0), send())
        // Binding and closing a server socket leaves a port with nothing listening, so connecting
        // fails and is reported as 500.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(BackendResponse(500, null, 0), send(url = URL("http://127.0.0.1:$closedPort/")))
        // A plain Any has no encoder, so encoding fails before sending and is reported as 400.
        assertEquals(BackendResponse(400, null, 0), send(request = BatchRequest(listOf(Any()))))
    }
}
