/*
 * Test harness: the pinned OpenCode server (stubs/opencode, npm opencode-ai) on a free loopback
 * port, serving a temporary git project, with the LLMcode gateway stand-in
 * (stubs/llmcode/server.py) as its model provider. Installs the server first when it is absent.
 * The config is stubs/opencode/opencode.jsonc: provider `llmcode` with the models llmcode-echo and
 * deepseek-flash, bash asks for permission. The stand-in calls tools on cue words in the prompt
 * ("run-bash [COMMAND]" -> bash, a permission request; "ask-question [OPTION...]" -> a question).
 *
 * As a JUnit class rule (one server for the class):
 *   companion object { @get:ClassRule @JvmStatic val server = OpenCodeServer() }
 * or by hand: OpenCodeServer().apply { start() } ... close().
 * baseUrl ends with "/" (the client's paths are relative to it), profile() is the app's connection
 * profile for it, directory is the project (a git repo with README.md and src/Main.kt committed).
 * restart { ... } stops the OpenCode server for the block and starts it again on the same port.
 * With a password the server asks for Basic auth with user "opencode". Logs stay in the temp root
 * until close() deletes it.
 */
package com.dalvaro.andcode.testing

import com.dalvaro.andcode.data.connection.ConnectionProfile
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource

/** [llmcodeKey] is the gateway stand-in's key. */
class OpenCodeServer(val password: String? = null, val llmcodeKey: String = "sk-test-" + System.nanoTime()) : ExternalResource(), AutoCloseable {
    lateinit var baseUrl: String
        private set
    lateinit var llmcodeUrl: String
        private set
    lateinit var directory: File
        private set

    private lateinit var root: File
    private val processes = mutableListOf<Process>()
    private val shutdownHook = Thread { stopProcesses() }

    fun profile(password: String? = this.password) = ConnectionProfile("test", "test", baseUrl, "opencode", password)

    public override fun before() = start()

    public override fun after() = close()

    fun start() {
        root = Files.createTempDirectory("opencode-server").toFile()
        Runtime.getRuntime().addShutdownHook(shutdownHook)
        directory = File(root, "project").apply { mkdirs() }
        File(directory, "README.md").writeText("# Demo\n\nA project for the OpenCode server under test.\n")
        File(directory, "src").mkdirs()
        File(directory, "src/Main.kt").writeText("fun main() = println(\"hello\")\n")
        run(directory, "git", "init", "-q")
        run(directory, "git", "add", ".")
        run(directory, "git", "-c", "user.name=dev", "-c", "user.email=dev@localhost", "-c", "commit.gpgsign=false",
            "commit", "-q", "-m", "first commit")

        if (!File(STUBS, "opencode/node_modules/.bin/opencode").canExecute()) {
            run(STUBS, File(STUBS, "opencode/install.sh").path)
        }
        llmcodeUrl = launch("llmcode", LLMCODE_UP, mapOf(),
            "python3", File(STUBS, "llmcode/server.py").path, "--port", "0", "--gateway-key", llmcodeKey, "--user", "dev@localhost:secret")
        baseUrl = launchOpenCode(0) + "/"
        awaitHealth()
    }

    /** Stops the OpenCode server (the gateway stand-in keeps running), runs [whileStopped], and starts it again on its port. */
    fun restart(whileStopped: () -> Unit) {
        stop(processes.removeAt(processes.lastIndex))
        whileStopped()
        launchOpenCode(URL(baseUrl).port)
        awaitHealth()
    }

    private fun launchOpenCode(port: Int) = launch("opencode", OPENCODE_UP, mapOf("LLMCODE_URL" to llmcodeUrl,
        "LLMCODE_KEY" to llmcodeKey, "OPENCODE_SERVER_PASSWORD" to password),
        File(STUBS, "opencode/start.sh").path, "--port", "$port", "--dir", directory.path, "--state", File(root, "state").path)

    override fun close() {
        stopProcesses()
        runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
        if (::root.isInitialized) root.deleteRecursively()
    }

    private fun stopProcesses() {
        processes.reversed().forEach(::stop)
        processes.clear()
    }

    private fun stop(p: Process) {
        p.descendants().forEach { it.destroy() }
        p.destroy()
        if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroyForcibly().waitFor()
    }

    /** Starts a server with its output in ROOT/NAME.log and returns the URL its `up` line names. */
    private fun launch(name: String, up: Regex, env: Map<String, String?>, vararg command: String): String {
        val log = File(root, "$name.log")
        val builder = ProcessBuilder(*command).directory(root).redirectErrorStream(true)
            .redirectOutput(log)
        env.forEach { (k, v) -> if (v == null) builder.environment().remove(k) else builder.environment()[k] = v }
        val process = builder.start().also { processes += it }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(STARTUP_SECONDS)
        while (System.nanoTime() < deadline) {
            up.find(log.readText())?.let { return it.groupValues[1] }
            check(process.isAlive) { "$name exited with ${process.exitValue()}:\n${log.readText()}" }
            Thread.sleep(50)
        }
        error("$name did not start within $STARTUP_SECONDS s:\n${log.readText()}")
    }

    private fun awaitHealth() {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(STARTUP_SECONDS)
        while (true) {
            val status = runCatching {
                val c = URL(baseUrl + "global/health").openConnection() as HttpURLConnection
                password?.let {
                    c.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString("opencode:$it".toByteArray()))
                }
                try { c.responseCode } finally { c.disconnect() }
            }.getOrDefault(0)
            if (status == 200) return
            check(System.nanoTime() < deadline) { "OpenCode server at $baseUrl did not answer health" }
            Thread.sleep(100)
        }
    }

    private fun run(dir: File, vararg command: String) {
        val p = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${command.joinToString(" ")} failed:\n$out" }
    }

    companion object {
        /** stubs/ of the project; tests run in the project's folder. */
        val STUBS = File(System.getProperty("user.dir"), "stubs").absoluteFile
        private val LLMCODE_UP = Regex("llmcode stub listening on (http://127\\.0\\.0\\.1:\\d+)")
        private val OPENCODE_UP = Regex("opencode server listening on (http://127\\.0\\.0\\.1:\\d+)")
        private const val STARTUP_SECONDS = 60L
    }
}
