/*
 * Checks the module's HTTP server over raw sockets. Each test starts the server on a system-chosen
 * port and compares responses against the bundled index page. The After hook destroys the host so
 * the port is freed. Each request reads to end of stream, so it relies on the server closing the
 * connection after responding.
 */
package app.lan

import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebServerTest {
    private val host = Host()
    /**
     * Port 0 in the list lets the system pick a free port; the port actually bound comes back as
     * an Int.
     */
    private val port = host.call("startWebServer", listOf(0)) as Int
    private val page = RuntimeEnvironment.getApplication().assets.open("web/index.html").use { String(it.readBytes()) }

    @After
    fun stop() = host.destroy()

    private fun request(method: String, path: String): String = Socket("localhost", port).use {
        it.getOutputStream().write("$method $path HTTP/1.1\r\nHost: localhost\r\n\r\n".toByteArray())
        String(it.getInputStream().readBytes())
    }

    /**
     * For a status line such as HTTP/1.1 404 Not Found, the second space-separated word gives 404.
     */
    private fun status(response: String) = response.substringBefore("\r\n").split(' ')[1].toInt()

    private fun body(response: String) = response.substringAfter("\r\n\r\n")

    @Test
    fun servesTheWebAppWithItsTypeAndCaching() {
        val response = request("GET", "/app/index.html")
        assertEquals(200, status(response))
        assertTrue(response.contains("Content-Type: text/html; charset=utf-8\r\n"))
        assertTrue(response.contains("Cache-Control: no-cache\r\n"))
        assertEquals(page, body(response))
    }

    @Test
    fun theRootAndAppPathsRedirectToTheAppPage() {
        for (path in listOf("/", "/app", "/app/")) {
            val response = request("GET", path)
            assertEquals(302, status(response))
            assertTrue(response.contains("Location: /app/index.html\r\n"))
        }
    }

    @Test
    fun unknownRoutesFallBackToTheIndexButMissingFilesAndOtherPathsAre404() {
        // A path with no extension under /app gets the index page. A missing .js file, a path
        // under /app/assets and a path outside /app each get 404.
        assertEquals(page, body(request("GET", "/app/lobby/42")))
        assertEquals(404, status(request("GET", "/app/x.js")))
        assertEquals(404, status(request("GET", "/app/assets/logo")))
        assertEquals(404, status(request("GET", "/index.html")))
    }

    @Test
    fun dotDotIs400AndOtherMethodsAre405() {
        assertEquals(400, status(request("GET", "/app/../index.html")))
        assertEquals(405, status(request("POST", "/app/index.html")))
    }

    @Test
    fun headSendsTheHeadersOnly() {
        val response = request("HEAD", "/app/index.html")
        assertEquals(200, status(response))
        assertTrue(response.contains("Content-Length: ${page.toByteArray().size}\r\n"))
        assertEquals("", body(response))
    }

    @Test
    fun takesTheNextPortWhenOneIsTakenAndMinusOneWhenNoneBinds() {
        ServerSocket(0).use { taken ->
            val next = host.call("startWebServer", listOf(taken.localPort, 0)) as Int
            assertTrue(next > 0 && next != taken.localPort)
            assertEquals(-1, host.call("startWebServer", listOf(taken.localPort)))
        }
    }

    @Test
    fun nothingAnswersAfterStopWebServer() {
        host.call("stopWebServer")
        assertTrue(connectionRefused(port))
    }
}
