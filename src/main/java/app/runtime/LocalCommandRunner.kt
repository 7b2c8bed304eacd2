/*
 * The app's command runner: a shell command run to completion in the on-device runtime's Linux
 * environment, in the guest folder that a folder on this device is (the runtime's workspace folder
 * is /workspace, its root filesystem /), as `cd -- '<folder>' || exit 1` and the command.
 */
package app.runtime

import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import java.io.File

class LocalCommandRunner(private val runtime: LocalRuntimeManager) {
    fun run(timeoutMs: Long, workDir: File, command: String): LocalRuntimeCommandResult {
        val installer = runtime.installer
        val profile = installer.installedRuntime() ?: error("The local runtime is not installed")
        val directory = guestPath(workDir, File(installer.baseDir, "workspace"), profile.rootfs)
        return installer.shellRunner.runInGuest(profile, "cd -- '" + directory.replace("'", "'\\''") + "' || exit 1\n" + command, timeoutMs)
    }

    private fun guestPath(workDir: File, workspace: File, rootfs: File): String {
        val folder = workDir.canonicalFile
        for ((host, guest) in listOf(workspace.canonicalFile to "/workspace", rootfs.canonicalFile to "")) {
            if (folder == host || folder.startsWith(host)) return guest + "/" + folder.relativeTo(host).invariantSeparatorsPath
        }
        throw IllegalArgumentException("${workDir.path} is not in the local runtime")
    }
}
