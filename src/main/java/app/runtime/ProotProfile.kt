/*
 * An installed Linux guest that commands run in through proot: the runtime folder (rootDir, which
 * holds workspace/, proot-tmp/ and logs/), its root filesystem and the proot toolchain.
 */
package app.runtime

import java.io.File

data class ProotProfile(
    val rootDir: File,
    val rootfs: File,
    val toolchain: ProotToolchain,
) {
    /** The toolchain under the name MultiAction's Claude update passes it on with. */
    val suite: ProotToolchain get() = toolchain
}

/**
 * The proot binary, the options that build of proot takes beyond the portable ones, and the
 * variables it needs in its environment.
 */
data class ProotToolchain(
    val prootBinary: File,
    val options: List<String>,
    private val variables: Map<String, String>,
) {
    fun environment(): Map<String, String> = variables
}
