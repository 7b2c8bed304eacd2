/*
 * Rules of the clients: Basic auth, the event stream ending on client errors instead of retrying,
 * V2 errors carrying their status, the V2 client on the routes the real server serves, and the
 * protocol detection.
 */
package com.dalvaro.andcode.core.api

import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.testing.OpenCodeServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test

class OpenCodeApiRulesTest {
    companion object {
        /**
         * The server requires a password, and as a class rule it runs for all tests of the class.
         */
        @get:ClassRule @JvmStatic val server = OpenCodeServer(password = "s3cret")
    }

    private val dir get() = server.directory.absolutePath

    /**
     * Runs the block with a 10 s limit and returns what it threw. A block that finishes throws "no
     * failure", and a timeout is returned like any other exception, which makes the casts below
     * fail.
     */
    private fun failure(block: suspend () -> Unit): Throwable =
        runCatching { runBlocking { withTimeout(10_000) { block() } } }.exceptionOrNull() ?: error("no failure")

    @Test
    fun passwordIsSentAsBasicAuthAndTheV1ServerGetsTheV1Client() = runBlocking<Unit> {
        val api = ProtocolDetectingOpenCodeApi(server.profile())
        val health = api.health()
        assertTrue(health.healthy)
        assertEquals("1.19.5", health.version)
        // After health, api() returns the client that detection chose.
        assertTrue(api.api() is OpenCodeApiClient)
    }

    @Test
    fun eventStreamsEndOnClientErrorsInsteadOfRetrying() {
        val unauthorized = server.profile(password = "wrong")
        // With a wrong password, each client's event stream must end with a 401
        // OpenCodeApiException before the 10 s limit, rather than retrying.
        val v1 = failure { OpenCodeApiClient(unauthorized).events().first() }
        assertEquals(401, (v1 as OpenCodeApiException).statusCode)
        val v2 = failure { OpenCodeV2ApiClient(unauthorized).events().first() }
        assertEquals(401, (v2 as OpenCodeApiException).statusCode)
    }

    @Test
    fun v2ActionErrorsCarryTheStatus() {
        // A command for the session id "nope" is rejected with status 400, which the V2 client
        // keeps on the exception.
        val error = failure { OpenCodeV2ApiClient(server.profile()).executeCommand("nope", "init", "", "build", null, null) }
        assertEquals(400, (error as OpenCodeApiException).statusCode)
    }

    @Test
    fun v2ClientReadsTheRoutesTheServerServes() = runBlocking<Unit> {
        val v2 = OpenCodeV2ApiClient(server.profile())
        val created = v2.createSession(null, dir)
        assertTrue(v2.sessions(dir).any { it.id == created.id })
        assertTrue(v2.agents().any { it.name == "build" })
        assertTrue(v2.files(dir, "").any { it.path == "README.md" })
        assertTrue("README.md" in v2.findFiles(dir, "READ", false, null, 10))
    }

    @Test
    fun serverAnsweringV2InfoGetsTheV2Client() = runBlocking<Unit> {
        // A bare HTTP server on a free loopback port that serves only /api/info.
        val v2Server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        v2Server.createContext("/api/info") { exchange ->
            val body = """{"version":"2.0.0"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        v2Server.start()
        try {
            // The profile points at that port, and the version the server reports decides which
            // client is used.
            val api = ProtocolDetectingOpenCodeApi(ConnectionProfile("v2", "v2", "http://127.0.0.1:${v2Server.address.port}"))
            assertEquals("2.0.0", api.health().version)
            assertTrue(api.api() is OpenCodeV2ApiClient)
        } finally {
            // stop(0) closes the server at once, even when an assertion fails.
            v2Server.stop(0)
        }
    }
}
