// Stand-in for the upload backend: an HTTP server on 127.0.0.1 and a free port that unzips and
// keeps each request's body and headers, and answers as its caller sets.
package backend

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Keeps requests in arrival order; the reply holds nextRequestWaitMillis as a JSON string, gzipped
 * when gzip is set, and has no body when that field is null.
 */
class UploadServer : AutoCloseable {
    @JvmField var status = 200
    @JvmField var location: String? = null
    @JvmField var nextRequestWaitMillis: String? = null
    @JvmField var gzip = false

    @JvmField val bodies = mutableListOf<String>()
    @JvmField val headers = mutableListOf<Headers>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            headers.add(exchange.requestHeaders)
            val body = exchange.requestBody.readBytes()
            val gzipped = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
            bodies.add(String(if (gzipped) GZIPInputStream(body.inputStream()).readBytes() else body))
            var answer = nextRequestWaitMillis?.let { """{"nextRequestWaitMillis":"$it"}""".toByteArray() } ?: ByteArray(0)
            if (gzip) {
                answer = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(answer) } }.toByteArray()
                exchange.responseHeaders.add("Content-Encoding", "gzip")
            }
            location?.let { exchange.responseHeaders.add("Location", it) }
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, if (answer.isEmpty()) -1 else answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }

    val url get() = URL("http://127.0.0.1:${server.address.port}/upload")

    override fun close() = server.stop(0)
}
