/*
 * Exercises the module's WebSocket endpoint at /ws with a hand-written client that does the
 * upgrade and builds frames itself. Server-side effects show up as onWsOpen, onWsMessage and
 * onWsClose events queued by Host. open pairs a new client with the id from its onWsOpen event,
 * and wsSend and wsClose take that id. Each test starts its own server on a free port and destroys
 * the host afterwards.
 */
package app.lan

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebSocketTest {
    private val host = Host()
    private val port = host.call("startWebServer", listOf(0)) as Int

    @After
    fun stop() = host.destroy()

    /** A raw WebSocket client: masked frames out, plain frames in. */
    private class Client(port: Int) {
        // With a 5-second timeout, a missing frame fails the read instead of hanging the test.
        val socket = Socket("localhost", port).apply { soTimeout = 5000 }
        val input = DataInputStream(socket.getInputStream())
        val handshake: String

        init {
            socket.getOutputStream().write(("GET /ws HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray())
            val head = StringBuilder()
            // Reads one byte at a time up to the blank line, so no frame bytes after the headers
            // are taken from the stream that read() uses later.
            while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
            handshake = head.toString()
        }

        fun send(opcode: Int, text: String, fin: Boolean = true) {
            val payload = text.toByteArray()
            val mask = byteArrayOf(7, 1, 9, 4)
            val frame = ByteArrayOutputStream()
            frame.write((if (fin) 0x80 else 0) or opcode)
            // The second byte always carries the mask bit 0x80. Lengths under 126 fit in that
            // byte; longer ones use 126 followed by a big-endian 16-bit length, so 300 bytes gives
            // 0xFE, 0x01, 0x2C.
            if (payload.size < 126) {
                frame.write(0x80 or payload.size)
            } else {
                frame.write(0x80 or 126)
                frame.write(payload.size shr 8)
                frame.write(payload.size and 0xFF)
            }
            frame.write(mask)
            // Each payload byte is XORed with mask byte i mod 4, since client frames must be
            // masked.
            frame.write(ByteArray(payload.size) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() })
            socket.getOutputStream().write(frame.toByteArray())
        }

        fun read(): Pair<Int, String> {
            // Server frames carry no mask. After the opcode's low 4 bits and the 7-bit length, or
            // its 16-bit extension, the payload follows directly.
            val opcode = input.read() and 0x0F
            var length = input.read() and 0x7F
            if (length == 126) length = input.readUnsignedShort()
            val payload = ByteArray(length)
            input.readFully(payload)
            return opcode to String(payload)
        }
    }

    private fun open(port: Int = this.port): Pair<Client, Int> {
        val client = Client(port)
        val (name, body) = host.nextEvent()
        assertEquals("onWsOpen", name)
        return client to body["id"] as Int
    }

    @Test
    fun theHandshakeIsRightAndAMaskedMessageArrives() {
        val client = Client(port)
        assertTrue(client.handshake.startsWith("HTTP/1.1 101 "))
        // The expected accept value is a constant because the key sent in Client's handshake is
        // fixed.
        assertTrue(client.handshake.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"))
        val (name, body) = host.nextEvent()
        assertEquals("onWsOpen", name)
        assertEquals(client.socket.localAddress.hostAddress, body["remoteAddress"])
        client.send(1, "hello")
        assertEquals("onWsMessage" to mapOf("id" to body["id"], "text" to "hello"), host.nextEvent())
    }

    @Test
    fun wsSendAndWsCloseReachTheClientInOrder() {
        val (client, id) = open()
        assertEquals(true, host.call("wsSend", id, "hi"))
        assertEquals(true, host.call("wsClose", id))
        // Frames arrive in call order: first the text frame, then a close frame with an empty
        // payload, then end of stream once the server closes the socket.
        assertEquals(1 to "hi", client.read())
        assertEquals(8 to "", client.read())
        assertEquals(-1, client.input.read())
        assertEquals("onWsClose" to mapOf("id" to id), host.nextEvent())
    }

    @Test
    fun fragmentedAndLongMessagesArriveWhole() {
        val (client, id) = open()
        // A non-final text frame followed by a continuation frame (opcode 0) is delivered as one
        // message. The 300-byte message exercises the 16-bit length.
        client.send(1, "frag", fin = false)
        client.send(0, "ment")
        val long = "x".repeat(300)
        client.send(1, long)
        assertEquals("onWsMessage" to mapOf("id" to id, "text" to "fragment"), host.nextEvent())
        assertEquals("onWsMessage" to mapOf("id" to id, "text" to long), host.nextEvent())
    }

    @Test
    fun pingIsAnsweredWithPong() {
        val (client, _) = open()
        client.send(9, "beat")
        assertEquals(0xA to "beat", client.read())
    }

    @Test
    fun aClientCloseFrameGivesOnWsClose() {
        val (client, id) = open()
        client.send(8, "")
        assertEquals("onWsClose" to mapOf("id" to id), host.nextEvent())
    }

    @Test
    fun aNegative64BitLengthClosesTheConnection() {
        val (client, id) = open()
        // 0x81 is a final text frame. 0xFF sets the mask bit with length code 127, so the eight
        // 0xFF bytes form a 64-bit length that reads as -1 when signed. The server answers with a
        // close frame and onWsClose.
        client.socket.getOutputStream().write(byteArrayOf(0x81.toByte(), 0xFF.toByte()) + ByteArray(8) { -1 })
        assertEquals("onWsClose" to mapOf("id" to id), host.nextEvent())
        assertEquals(8 to "", client.read())
    }

    @Test
    fun wsSendAndWsCloseAreFalseBeforeAnyServer() {
        val fresh = Host()
        assertEquals(false, fresh.call("wsSend", 1, "hi"))
        assertEquals(false, fresh.call("wsClose", 1))
    }

    @Test
    fun stopWebServerAndDestroyCloseOpenConnections() {
        val (_, first) = open()
        host.call("stopWebServer")
        assertEquals("onWsClose" to mapOf("id" to first), host.nextEvent())
        val (_, second) = open(host.call("startWebServer", listOf(0)) as Int)
        host.destroy()
        assertEquals("onWsClose" to mapOf("id" to second), host.nextEvent())
    }
}
