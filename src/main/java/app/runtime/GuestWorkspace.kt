/*
 * Maps a guest path to the host folder that holds it and creates that folder: /workspace and what
 * is below it live in the runtime's workspace folder (bound in by ProotCommands), any other path
 * in the root filesystem.
 */
package app.runtime

import java.io.File

object GuestWorkspace {
    fun prepare(profile: ProotProfile, guestPath: String): File {
        val host = if (guestPath == "/workspace" || guestPath.startsWith("/workspace/")) {
            File(profile.rootDir, "workspace" + guestPath.removePrefix("/workspace"))
        } else {
            File(profile.rootfs, guestPath.removePrefix("/"))
        }
        return host.apply { mkdirs() }
    }
}
