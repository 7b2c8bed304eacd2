/*
 * Starting CLI processes the same way everywhere: one lock that spaces agent launches apart, the
 * process settings every launch gets, and reading a process's output with a time limit.
 */
package app.runtime

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

object ProcessRunner {
    /** Held while an agent process starts, so that launches from all chats come one at a time. */
    @JvmStatic
    val launchLock = ReentrantLock()

    /** Standard input is closed, since the CLIs run without a terminal. */
    @JvmStatic
    fun configure(builder: ProcessBuilder): ProcessBuilder = builder.redirectInput(ProcessBuilder.Redirect.from(java.io.File("/dev/null")))

    /** A runner of shell commands in the guest of [profileProvider], run from [dir]. */
    operator fun invoke(dir: File, profileProvider: () -> ProotProfile?, environment: () -> Map<String, String>, timeoutSeconds: Long) =
        GuestShell(dir, profileProvider, environment, timeoutSeconds)

    class GuestShell(val dir: File, val profileProvider: () -> ProotProfile?, val environment: () -> Map<String, String>, val timeoutSeconds: Long) {
        /** Output of [command] in the guest's /workspace, or null when it failed or ran out of time. */
        fun run(command: String, timeoutSeconds: Long = this.timeoutSeconds): String? {
            val profile = profileProvider() ?: return null
            val workspace = File(dir, "workspace").apply { mkdirs() }
            val builder = configure(ProcessBuilder(ProotCommands.buildCommand(profile, workspace.absolutePath, listOf("/bin/sh", "-c", command), "/workspace")).directory(dir))
                .redirectError(ProcessBuilder.Redirect.to(File("/dev/null")))
            builder.environment().putAll(ProotCommands.environment(profile, File(dir, "proot-tmp").apply { mkdirs() }, "/root") + environment())
            val process = builder.start()
            val output = readOutput(process, timeoutSeconds * 1000)
            if (output == null || !process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                CommandRunner.destroyProcess(process)
                return null
            }
            return output.takeIf { process.exitValue() == 0 }
        }
    }

    /** Everything the process writes to stdout until it closes it, or null after [timeoutMs]. */
    @JvmStatic
    fun readOutput(process: Process, timeoutMs: Long): String? {
        val output = StringBuilder()
        val reader = thread(isDaemon = true) {
            runCatching { process.inputStream.bufferedReader().use { output.append(it.readText()) } }
        }
        reader.join(timeoutMs)
        if (reader.isAlive) return null
        return synchronized(output) { output.toString() }
    }
}
