/*
 * Builds the command lines and environments that run a program inside a proot guest: the guest's
 * root filesystem as /, the host's /dev, /proc, /sys and /system bound in, the runtime's workspace
 * folder as /workspace, fake root (-0) and a working directory in the guest.
 */
package app.runtime

import java.io.File

object ProotCommands {
    const val GUEST_PATH = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"

    /** proot, its options and binds, then [arguments] (the guest program and its arguments). */
    fun buildCommand(profile: ProotProfile, workspacePath: String, arguments: List<String>, guestCwd: String): List<String> =
        listOf(profile.toolchain.prootBinary.absolutePath) + profile.toolchain.options + listOf(
            "-0", "-r", profile.rootfs.absolutePath,
            "-b", "/dev", "-b", "/proc", "-b", "/sys", "-b", "/system",
            "-b", "$workspacePath:/workspace",
            "-w", guestCwd,
        ) + arguments

    /** The whole environment of the proot process, which the guest program inherits. */
    fun environment(profile: ProotProfile, tmpDir: File, home: String): Map<String, String> =
        profile.toolchain.environment() + mapOf(
            "PROOT_TMP_DIR" to tmpDir.absolutePath,
            "HOME" to home,
            "PATH" to GUEST_PATH,
            "TMPDIR" to "/tmp",
            "LANG" to "C.UTF-8",
            "TERM" to "xterm-256color",
        )

    /** One shell word: a'b becomes 'a'\''b'. */
    fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    fun quote(value: String): String = shellQuote(value)
}
