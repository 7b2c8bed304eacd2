/*
 * Test harness: the remote MCP server that asks for OAuth (stubs/mcp-oauth/server.mjs, on the MCP
 * SDK, installed there by npm when absent) on a free loopback port. As a JUnit class rule:
 *   companion object { @get:ClassRule @JvmStatic val mcp = McpOAuthServer() }
 * url is its MCP endpoint; approve(authorizationUrl) is the browser's visit to the authorization
 * page: it returns the code the server's redirect carries.
 */
package com.dalvaro.andcode.testing

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource

class McpOAuthServer : ExternalResource() {
    lateinit var url: String
        private set
    private lateinit var root: File
    private var process: Process? = null

    public override fun before() {
        val dir = File(OpenCodeServer.STUBS, "mcp-oauth")
        root = Files.createTempDirectory("mcp-oauth").toFile()
        val log = File(root, "mcp.log")
        if (!File(dir, "node_modules/@modelcontextprotocol/sdk").isDirectory) {
            // Its own log and no stdin: the test JVM's standard streams carry surefire's channel.
            val npm = ProcessBuilder("npm", "install", "--no-audit", "--no-fund", "--no-package-lock", "--loglevel=error")
                .directory(dir).redirectErrorStream(true).redirectOutput(log).start()
            check(npm.waitFor() == 0) { "npm install in $dir failed:\n${log.readText()}" }
        }
        process = ProcessBuilder("node", File(dir, "server.mjs").path, "--port", "0").redirectErrorStream(true).redirectOutput(log).start()
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (true) {
            val up = Regex("listening on (http://127\\.0\\.0\\.1:\\d+)").find(log.readText())
            if (up != null) { url = up.groupValues[1] + "/mcp"; break }
            check(process!!.isAlive && System.nanoTime() < deadline) { "mcp oauth stub did not start:\n${log.readText()}" }
            Thread.sleep(50)
        }
    }

    public override fun after() {
        process?.destroy()
        process?.waitFor(10, TimeUnit.SECONDS)
        if (::root.isInitialized) root.deleteRecursively()
    }

    /** Visits the authorization page as the browser does and returns the code its redirect carries. */
    fun approve(authorizationUrl: String): String {
        val c = URL(authorizationUrl).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        val location = try { check(c.responseCode == 302) { "authorize answered ${c.responseCode}" }; c.getHeaderField("Location") } finally { c.disconnect() }
        return URI(location).rawQuery.split('&').map { it.split('=', limit = 2) }
            .first { it[0] == "code" }[1].let { URLDecoder.decode(it, "UTF-8") }
    }
}
