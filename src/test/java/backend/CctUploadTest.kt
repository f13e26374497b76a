/*
 * Sends uploads through DispatchAdapter.send to a local HttpServer that un-gzips each request body
 * and picks its answer from the path. /slow stalls, paths starting with /3 add a Location header,
 * /gzip compresses the reply, and a numeric path becomes the status code. Each test then compares
 * the BackendResponse and inspects the exchange and body the server recorded.
 */
package backend

import app.dispatch.DispatchAdapter
import cct.BatchedRequest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import common.BackendRequest
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Uploads through DispatchAdapter.send to a server on 127.0.0.1 that answers by path.
@RunWith(RobolectricTestRunner::class)
class CctUploadTest {
    /**
     * These are volatile because the server's handler thread writes them and the test thread reads
     * them after send returns.
     */
    @Volatile private var seen: HttpExchange? = null
    @Volatile private var body = ""
    /**
     * Port 0 lets the system choose a free port, and send reads it back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            seen = ex
            // The request body must be gzip-compressed; a plain body would make this read throw
            // inside the handler.
            body = GZIPInputStream(ex.requestBody).readBytes().decodeToString()
            val path = ex.requestURI.path
            val answer = "{\"other\":[1],\"nextRequestWaitMillis\":\"1234\"}".toByteArray()
            when {
                path == "/slow" -> Thread.sleep(600)
                path.startsWith("/3") -> ex.responseHeaders.add("Location", "http://127.0.0.1/moved")
                path == "/gzip" -> ex.responseHeaders.add("Content-Encoding", "gzip")
            }
            // Example: /404 answers 404, while /gzip and / answer 200 because what follows the
            // slash is not a number.
            val code = path.drop(1).toIntOrNull() ?: 200
            // A length of 0 streams a 200 body of any length; -1 sends no body for every other
            // code.
            ex.sendResponseHeaders(code, if (code == 200) 0 else -1)
            if (code == 200) {
                // use closes the stream, so the gzip trailer is written before the exchange
                // closes.
                val out = if (path == "/gzip") GZIPOutputStream(ex.responseBody) else ex.responseBody
                out.use { it.write(answer) }
            }
            ex.close()
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The default entries are a map holding a null value and the number 7. port can be pointed at
     * a socket that is already closed.
     */
    private fun send(
        path: String,
        key: String? = null,
        entries: List<Any?> = listOf(mapOf("s" to "a", "x" to null), 7),
        timeout: Int = 9000,
        port: Int = server.address.port,
    ) = DispatchAdapter(CctBackend(timeout), 0)
        .send(BackendRequest(URL("http://127.0.0.1:$port$path"), key, BatchedRequest(entries)))

    @Test
    fun postsGzipJsonAndReadsNextRequestMillis() {
        // 1234 comes from nextRequestWaitMillis, which the JSON sends as a string; the extra other
        // field does not disturb the response.
        assertEquals(BackendResponse(200, null, 1234L), send("/gzip", "k1"))
        val h = seen!!.requestHeaders
        assertEquals("POST", seen!!.requestMethod)
        assertEquals(listOf("gzip", "application/json", "gzip", "k1"),
            listOf("Content-Encoding", "Content-Type", "Accept-Encoding", "X-Goog-Api-Key").map { h.getFirst(it) })
        // Null fields are left out (ignoreNullValues).
        assertEquals("{\"logRequest\":[{\"s\":\"a\"},7]}", body)
    }

    @Test
    fun plainAnswerNoKeyRedirectsAndOtherStatuses() {
        assertEquals(1234L, send("/").nextRequestMillis)
        // Without a key, the API-key header is not sent at all.
        assertNull(seen!!.requestHeaders.getFirst("X-Goog-Api-Key"))
        for (code in listOf(301, 302, 307)) {
            // Each redirect status returns the Location as a URL and 0 as the next-request delay.
            assertEquals(BackendResponse(code, URL("http://127.0.0.1/moved"), 0L), send("/$code"))
        }
        assertEquals(BackendResponse(404, null, 0L), send("/404"))
    }

    @Test
    fun readTimeoutRefusedAndUnencodable() {
        // The server sleeps 600 ms, beyond the 200 ms read timeout, so send throws instead of
        // returning a response.
        assertThrows(SocketTimeoutException::class.java) { send("/slow", timeout = 200) }
        // Binding a socket and then closing it yields a port nothing listens on; the refused
        // connection comes back as a 500 response.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertEquals(BackendResponse(500, null, 0L), send("/", port = closed))
        // No encoder exists for an arbitrary object, so encoding fails before anything is answered.
        assertEquals(BackendResponse(400, null, 0L), send("/", entries = listOf(1, Any())))
    }
}
