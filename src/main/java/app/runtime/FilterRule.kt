/*
 * The Claude Code update that MultiAction's kind 28 runs in the Linux environment: npm updates the
 * CLI; when that fails the fallback reinstalls it. Both write into one log, whose tail the failure
 * message quotes.
 */
package app.runtime

import java.io.File
import java.util.concurrent.TimeUnit

object FilterRule {
    /** The command the CLI runs under in the guest. */
    const val defaultCommand = "claude"
    const val updateCommand = "npm install -g @anthropic-ai/claude-code@latest"
    const val fallbackCommand = "npm uninstall -g @anthropic-ai/claude-code; npm install -g @anthropic-ai/claude-code@latest"

    /** Runs [command] with /bin/sh in the guest; its output goes to [log] (appended when [append]). Exit 124 after [timeoutMinutes]. */
    fun runScript(command: String, rootfs: File, toolchain: ProotToolchain, runtimeDirectory: File, log: File, timeoutMinutes: Long, append: Boolean): Int {
        val profile = ProotProfile(runtimeDirectory, rootfs, toolchain)
        val workspace = File(runtimeDirectory, "workspace").apply { mkdirs() }
        val builder = ProcessBuilder(ProotCommands.buildCommand(profile, workspace.absolutePath, listOf("/bin/sh", "-c", command), "/"))
            .directory(runtimeDirectory).redirectErrorStream(true)
            .redirectOutput(if (append) ProcessBuilder.Redirect.appendTo(log) else ProcessBuilder.Redirect.to(log))
        builder.environment().putAll(ProotCommands.environment(profile, File(runtimeDirectory, "proot-tmp").apply { mkdirs() }, "/root"))
        val process = builder.start()
        if (!process.waitFor(timeoutMinutes, TimeUnit.MINUTES)) {
            killProcessTree(process)
            return 124
        }
        return process.exitValue()
    }

    fun failureMessage(step: String, exitCode: Int, log: File): String =
        "Claude Code $step failed (exit $exitCode): " + log.readText().takeLast(2000)
}
