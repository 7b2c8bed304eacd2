package app.runtime

import com.dalvaro.andcode.AndCodeApplication
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.rules.ExternalResource

/**
 * A local-runtime guest for the CLI runtimes' tests: the release stand-in's root filesystem
 * (stubs/release/build.sh) unpacked under a runtime folder, run through Debian's proot, with the
 * agents installed in it: the agy stand-in (stubs/agy) as /usr/local/bin/agy, the npm stand-in
 * (stubs/agents/npm) as /usr/bin/npm with Claude Code in its store, and the real
 * Claude Code and Codex binaries (stubs/agents/install.sh) and the host's git and bash (which the
 * app's full development tools bring; Claude Code's Bash tool needs bash) as /usr/bin/claude,
 * /usr/local/bin/codex, /usr/bin/git and /usr/bin/bash. The model stand-ins stubs/anthropic and
 * stubs/openai run on free loopback ports; Codex reaches its stand-in through its own config.toml
 * in the guest, Claude Code through the runtime's environment. [runtime] makes it the app's local
 * runtime and selects one of the app's CLI agents.
 *
 * Debian's proot 5.1 does not translate the paths of statx calls, which Claude Code makes on its
 * config lock (~/.claude.json.lock): Claude's HOME is the guest's /root under its host path, which
 * a link in the guest leads to /root, so that such a call finds the same file.
 */
class CliGuest : ExternalResource() {
    private val repo = File(System.getProperty("user.dir"))
    lateinit var root: File
    lateinit var profile: ProotProfile
    lateinit var anthropicUrl: String
    lateinit var openaiUrl: String
    private val servers = ArrayList<Process>()

    val environment: Map<String, String>
        get() = mapOf("ANTHROPIC_BASE_URL" to anthropicUrl, "ANTHROPIC_API_KEY" to ANTHROPIC_KEY)

    override fun before() {
        run(File(repo, "stubs/release/build.sh").path, "--if-absent")
        run(File(repo, "stubs/agents/install.sh").path, "--if-absent")
        // under target/, on the repo's filesystem, so the CLI binaries can be hard-linked in
        root = Files.createTempDirectory(File(repo, "target").apply { mkdirs() }.toPath(), "cli-guest").toFile()
        val rootfs = File(root, "environment/rootfs").apply { mkdirs() }
        run("tar", "-xzf", File(repo, "stubs/release/build/rootfs.tar.gz").path, "-C", rootfs.path)
        File(rootfs, "usr/local/bin/agy").apply { File(repo, "stubs/agy/agy").copyTo(this); setExecutable(true) }
        Files.createLink(File(rootfs, "usr/bin/claude").toPath().also { Files.deleteIfExists(it) }, claudeBinary().toPath())
        // the npm stand-in (stubs/agents/npm), whose store holds Claude Code for the page's install
        File(rootfs, "usr/bin/npm").apply { File(repo, "stubs/agents/npm").copyTo(this, true); setExecutable(true) }
        Files.createLink(File(rootfs, "opt/npm-standin/@anthropic-ai/claude-code/bin/claude").apply { parentFile.mkdirs() }.toPath(), claudeBinary().toPath())
        Files.createLink(File(rootfs, "usr/local/bin/codex").toPath().also { Files.deleteIfExists(it) }, codexBinary().toPath())
        File("/usr/bin/git").copyTo(File(rootfs, "usr/bin/git"), true).setExecutable(true)
        File("/bin/bash").copyTo(File(rootfs, "usr/bin/bash"), true).setExecutable(true)
        // the shared libraries of git and bash that the guest's libc does not bring
        for (lib in (libraries(File("/usr/bin/git")) + libraries(File("/bin/bash"))).distinct()) {
            if (!File(rootfs, lib.path.removePrefix("/")).exists()) lib.copyTo(File(rootfs, lib.path.removePrefix("/")))
        }
        File(root, "metadata.json").writeText("""{"version":"cli-guest"}""")
        profile = ProotProfile(root, rootfs, ProotToolchain(File("/usr/bin/proot"), emptyList(), emptyMap()))
        anthropicUrl = start("stubs/anthropic/server.py", "--key", ANTHROPIC_KEY)
        openaiUrl = start("stubs/openai/server.py", "--key", OPENAI_KEY)
        File(rootfs, "root/.codex").mkdirs()
        File(rootfs, "root/.codex/config.toml").writeText(
            """
            model = "stand-in"
            model_provider = "standin"
            [model_providers.standin]
            name = "Stand-in"
            base_url = "$openaiUrl/v1"
            wire_api = "responses"
            requires_openai_auth = true
            request_max_retries = 0
            stream_max_retries = 0
            """.trimIndent(),
        )
    }

    /**
     * [app]'s local runtime folder is this guest, run with Debian's proot, and the CLI agents get
     * [environment] (the setting cli_environment) with HOME set; then the agent [id] is selected
     * in the app's AgentController.
     */
    fun runtime(app: AndCodeApplication, id: String, environment: Map<String, String> = this.environment): AgentRuntime {
        val folder = File(app.filesDir, "runtime")
        if (!Files.isSymbolicLink(folder.toPath())) {
            folder.deleteRecursively()
            Files.createSymbolicLink(folder.toPath(), root.toPath())
        }
        val home = File(folder, "environment/rootfs/root").path
        File(profile.rootfs, home.removePrefix("/")).takeUnless { Files.isSymbolicLink(it.toPath()) }?.let {
            it.parentFile.mkdirs()
            Files.createSymbolicLink(it.toPath(), it.parentFile.toPath().relativize(File(profile.rootfs, "root").toPath()))
        }
        app.settings.prefs.edit()
            .putString(ToolchainResolver.PROOT_BINARY_KEY, "/usr/bin/proot")
            .putString("cli_environment", JsonObject((environment + ("HOME" to home)).mapValues { JsonPrimitive(it.value) }).toString())
            .commit()
        app.agentController.select(id)
        return app.agentController.activeRuntime.value!!
    }

    override fun after() {
        servers.forEach { it.destroyForcibly() }
        root.deleteRecursively()
    }

    /** Runs a shell command in the guest's workspace, as the runtimes do. */
    fun sh(command: String): String {
        val builder = ProcessBuilder(ProotCommands.buildCommand(profile, File(root, "workspace").apply { mkdirs() }.path, listOf("/bin/sh", "-c", command), "/workspace"))
            .redirectErrorStream(true)
        builder.environment().putAll(ProotCommands.environment(profile, File(root, "proot-tmp").apply { mkdirs() }, "/root"))
        val process = builder.start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "$command: $output" }
        return output
    }

    private fun claudeBinary() = File(repo, "stubs/agents/node_modules/@anthropic-ai/claude-code/bin/claude.exe")

    private fun codexBinary(): File =
        File(repo, "stubs/agents/node_modules/@openai").listFiles { f -> f.name.startsWith("codex-linux-") }.orEmpty()
            .flatMap { it.walkTopDown().filter { f -> f.name == "codex" && f.parentFile.name == "bin" }.toList() }.first()

    private fun libraries(binary: File): List<File> =
        Regex("=> (/\\S+)").findAll(output("ldd", binary.path)).map { File(it.groupValues[1]) }.toList()

    private fun output(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val text = process.inputStream.bufferedReader().readText()
        process.waitFor()
        return text
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).directory(repo).redirectErrorStream(true).start()
        val text = process.inputStream.bufferedReader().readText()
        check(process.waitFor(600, TimeUnit.SECONDS) && process.exitValue() == 0) { "${command.joinToString(" ")}: $text" }
    }

    private fun start(script: String, vararg args: String): String {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", File(repo, script).path, "--port", port.toString(), *args).redirectErrorStream(true).start()
        servers += process
        val first = process.inputStream.bufferedReader().readLine() ?: error("$script did not start")
        return first.substringAfter("listening on ").trim()
    }

    companion object {
        const val ANTHROPIC_KEY = "sk-ant-test"
        const val OPENAI_KEY = "sk-openai-test"
    }
}
