/*
 * Runs host commands and shell scripts in a proot guest to completion: stdout and stderr merged
 * into the result's output, a timeout after which the process tree is killed (exit code 124, as
 * timeout(1) reports it).
 */
package app.runtime

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ShellCommandRunner {
    fun run(command: List<String>, environment: Map<String, String>, directory: File, timeoutMs: Long): LocalRuntimeCommandResult {
        val builder = ProcessBuilder(command).directory(directory).redirectErrorStream(true)
        builder.environment().clear()
        builder.environment().putAll(environment)
        val process = builder.start()
        val output = StringBuilder()
        val reader = thread(isDaemon = true, name = "command-output") {
            runCatching { output.append(process.inputStream.bufferedReader().readText()) }
        }
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            killProcessTree(process)
            reader.join(2_000)
            return LocalRuntimeCommandResult(124, output.toString())
        }
        reader.join()
        return LocalRuntimeCommandResult(process.exitValue(), output.toString())
    }

    /** Runs [script] with the guest's /bin/sh -lc in /workspace. */
    fun runInGuest(profile: ProotProfile, script: String, timeoutMs: Long): LocalRuntimeCommandResult {
        val workspace = GuestWorkspace.prepare(profile, "/workspace")
        val tmp = File(profile.rootDir, "proot-tmp").apply { mkdirs() }
        return run(
            ProotCommands.buildCommand(profile, workspace.absolutePath, listOf("/bin/sh", "-lc", script), "/workspace"),
            ProotCommands.environment(profile, tmp, "/root"),
            profile.rootDir,
            timeoutMs,
        )
    }
}

/**
 * Kills [process] and every process below it. A guest program is proot's child, not this app's,
 * and outlives a killed proot, so the tree is read from /proc (each status file's PPid) first.
 */
fun killProcessTree(process: Process) {
    // java.lang.Process has no pid getter on Android; its toString names the pid there and on the JVM.
    val pid = Regex("pid=(\\d+)").find(process.toString())?.groupValues?.get(1)?.toLongOrNull()
    if (pid != null && process.isAlive) {
        val tree = listOf(pid) + descendants(pid)
        runCatching { ProcessBuilder(listOf("kill", "-9") + tree.map { it.toString() }).start().waitFor(5, TimeUnit.SECONDS) }
        // SIGKILL lands asynchronously: wait until each one's threads are gone
        val deadline = System.currentTimeMillis() + 5_000
        while (tree.any(::running) && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }
    process.destroyForcibly()
    process.waitFor(5, TimeUnit.SECONDS)
}

private fun descendants(pid: Long): List<Long> {
    val children = File("/proc").listFiles().orEmpty().mapNotNull { it.name.toLongOrNull() }.filter { parentOf(it) == pid }
    return children + children.flatMap(::descendants)
}

private fun parentOf(pid: Long): Long? = status(pid, "PPid")?.toLongOrNull()

/** Whether any thread of [pid] still runs: a process whose first thread has ended shows as a zombie. */
private fun running(pid: Long): Boolean =
    File("/proc/$pid/task").listFiles().orEmpty().any { task -> status(File(task, "status"), "State")?.startsWith("Z") == false }

private fun status(pid: Long, field: String): String? = status(File("/proc/$pid/status"), field)

private fun status(file: File, field: String): String? = runCatching {
    file.readLines().first { it.startsWith("$field:") }.substringAfter(':').trim()
}.getOrNull()
