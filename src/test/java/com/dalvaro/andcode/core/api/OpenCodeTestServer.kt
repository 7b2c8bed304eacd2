/*
 * Test fixture: the real OpenCode server (`opencode serve` on 127.0.0.1, a free port) in a fresh
 * git work tree with its own HOME, talking to a small OpenAI-compatible model stand-in in this
 * process. The stand-in answers "echo: <text>", and for a user text containing "run-bash" or
 * "ask-question" it calls the bash or question tool, so the server raises a permission request or
 * a question. The server binary is stubs/opencode/node_modules/.bin/opencode (or $OPENCODE_BIN).
 */
package com.dalvaro.andcode.core.api

import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class OpenCodeTestServer(private val password: String? = null) : AutoCloseable {
    val workDir: File = Files.createTempDirectory("oc-work").toFile()
    private val stateDir: File = Files.createTempDirectory("oc-state").toFile()
    private val model: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val process: Process
    val port: Int = ServerSocket(0).use { it.localPort }

    fun profile(password: String? = this.password) =
        ConnectionProfile("test", "test", "http://127.0.0.1:$port/", "opencode", password)

    init {
        model.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val chunks = if (exchange.requestMethod == "POST") answer(body) else emptyList()
            if (exchange.requestMethod == "GET") {
                val list = """{"object":"list","data":[{"id":"fake-model","object":"model"}]}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, list.size.toLong())
                exchange.responseBody.use { it.write(list) }
            } else {
                exchange.responseHeaders.add("Content-Type", "text/event-stream")
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.use { out ->
                    (chunks.map { "data: $it\n\n" } + "data: [DONE]\n\n").forEach { out.write(it.toByteArray()); out.flush() }
                }
            }
        }
        model.start()
        git("init", "-q")
        File(workDir, "a.txt").writeText("hello\n")
        git("add", ".")
        git("-c", "user.name=t", "-c", "user.email=t@localhost", "commit", "-qm", "init")
        File(workDir, "a.txt").appendText("more\n")
        val config = File(stateDir, "config/opencode").apply { mkdirs() }
        File(config, "node_modules").mkdirs()
        File(config, "package-lock.json").writeText("""{"lockfileVersion":3,"packages":{"":{"dependencies":{"@opencode-ai/plugin":"*"}}}}""")
        File(config, "opencode.json").writeText(
            """{"autoupdate":false,"share":"disabled","enabled_providers":["fake"],"model":"fake/fake-model",
              |"small_model":"fake/fake-model","permission":{"bash":"ask"},
              |"provider":{"fake":{"npm":"@ai-sdk/openai-compatible","name":"Fake","options":{"baseURL":
              |"http://127.0.0.1:${model.address.port}/v1","apiKey":"x"},"models":{"fake-model":{"name":"Fake model"}}}}}""".trimMargin(),
        )
        val bin = System.getenv("OPENCODE_BIN") ?: File("stubs/opencode/node_modules/.bin/opencode").absolutePath
        val builder = ProcessBuilder(bin, "serve", "--hostname", "127.0.0.1", "--port", port.toString())
            .directory(workDir).redirectErrorStream(true)
        val s = stateDir.absolutePath
        builder.environment().putAll(
            mapOf(
                "HOME" to s, "XDG_CONFIG_HOME" to "$s/config", "XDG_DATA_HOME" to "$s/data", "XDG_CACHE_HOME" to "$s/cache",
                "XDG_STATE_HOME" to "$s/state", "OPENCODE_DISABLE_MODELS_FETCH" to "1", "OPENCODE_DISABLE_AUTOUPDATE" to "1",
                "OPENCODE_DISABLE_LSP_DOWNLOAD" to "1", "OPENCODE_DISABLE_DEFAULT_PLUGINS" to "1",
            ),
        )
        password?.let { builder.environment()["OPENCODE_SERVER_PASSWORD"] = it }
        process = builder.start()
        val reader = process.inputStream.bufferedReader()
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            val line = reader.readLine() ?: error("opencode exited before listening")
            if ("listening on" in line) break
            check(System.currentTimeMillis() < deadline) { "opencode did not start" }
        }
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
    }

    private fun git(vararg args: String) {
        val p = ProcessBuilder(listOf("git") + args).directory(workDir).redirectErrorStream(true).start()
        p.inputStream.readBytes()
        check(p.waitFor() == 0) { "git ${args.toList()} failed" }
    }

    /** The stand-in model's streamed reply to one chat completion request. */
    private fun answer(request: String): List<String> {
        val messages = Json.parseToJsonElement(request).jsonObject["messages"] as JsonArray
        val last = messages.last().jsonObject
        val content = last["content"]
        val text = (content as? JsonPrimitive)?.content
            ?: (content as? JsonArray)?.joinToString(" ") { (it.jsonObject["text"] as? JsonPrimitive)?.content.orEmpty() }.orEmpty()
        val user = (last["role"] as? JsonPrimitive)?.content == "user"
        val tool = when {
            user && "run-bash" in text -> "bash" to """{"command":"echo hi","description":"say hi"}"""
            user && "ask-question" in text ->
                "question" to """{"questions":[{"question":"Pick one","header":"Pick","options":[{"label":"A","description":"first"},{"label":"B","description":"second"}]}]}"""
            else -> null
        }
        fun chunk(delta: JsonObject, finish: String?) = buildJsonObject {
            put("id", "c1"); put("object", "chat.completion.chunk"); put("created", 0); put("model", "fake-model")
            put("choices", buildJsonArray {
                add(buildJsonObject { put("index", 0); put("delta", delta); put("finish_reason", finish) })
            })
        }.toString()
        return if (tool != null) {
            val call = buildJsonObject {
                put("index", 0); put("id", "call_1"); put("type", "function")
                put("function", buildJsonObject { put("name", tool.first); put("arguments", tool.second) })
            }
            listOf(chunk(buildJsonObject { put("role", "assistant"); put("tool_calls", JsonArray(listOf(call))) }, null), chunk(JsonObject(emptyMap()), "tool_calls"))
        } else {
            listOf(chunk(buildJsonObject { put("role", "assistant"); put("content", "echo: ${text.trim()}") }, null), chunk(JsonObject(emptyMap()), "stop"))
        }
    }

    override fun close() {
        process.destroy()
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
        model.stop(0)
        workDir.deleteRecursively()
        stateDir.deleteRecursively()
    }
}
