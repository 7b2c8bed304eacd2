/*
 * Whether a Linux environment can run agents: its root file system has a shell.
 */
package app.runtime

import java.io.File

object SettingsProbe {
    fun isReady(rootfs: File): Boolean = File(rootfs, "bin/sh").exists()
}
