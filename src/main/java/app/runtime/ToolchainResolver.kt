/*
 * Finds the proot binary the runtime runs commands with. The app ships Termux's proot build as
 * libproot.so (with its loader libproot-loader.so) in the native library folder, the one place on
 * Android that may be executed; that build takes --kill-on-exit and --link2symlink. The preference
 * local_runtime_proot_binary points at another proot instead (on a Linux host, Debian's
 * /usr/bin/proot, which takes only the portable options).
 */
package app.runtime

import android.content.Context
import app.preferences.PreferenceStore
import java.io.File

class ToolchainResolver(val context: Context, val baseDir: File, val abi: String) {
    fun resolve(): ProotToolchain {
        val configured = PreferenceStore(context).prefs.getString(PROOT_BINARY_KEY, null)
        if (!configured.isNullOrBlank()) return ProotToolchain(File(configured), emptyList(), emptyMap())
        val libraries = File(context.applicationInfo.nativeLibraryDir)
        return ProotToolchain(
            File(libraries, "libproot.so"),
            listOf("--kill-on-exit", "--link2symlink"),
            mapOf("PROOT_LOADER" to File(libraries, "libproot-loader.so").absolutePath),
        )
    }

    companion object {
        const val PROOT_BINARY_KEY = "local_runtime_proot_binary"
    }
}
