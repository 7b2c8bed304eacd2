/*
 * One architecture's entry of the local runtime's download manifest: where the Linux root
 * filesystem tarball and the OpenCode binary are, and the SHA-256 digest (lowercase hex) each
 * download must have. The manifest maps Android ABI names to these entries.
 */
package app.runtime

import kotlinx.serialization.Serializable

@Serializable(with = LocalRuntimeArchitectureSerializer::class)
data class LocalRuntimeArchitecture(
    val alpineUrl: String,
    val alpineSha256: String,
    val openCodeUrl: String,
    val openCodeSha256: String,
)
