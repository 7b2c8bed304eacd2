/*
 * The names the guarded swap of the local OpenCode binary (MultiAction's update branch) works
 * with: the installed runtime it swaps in (LocalRuntimeInstaller, which keeps the binary under the
 * guest's /usr/local/bin and metadata.json in the runtime folder), the prepared candidate, the
 * transaction record written before any file moves, and the version form both sides are compared in.
 */
package app.runtime

import com.dalvaro.andcode.runtime.local.LocalRuntimeMetadata
import java.io.Closeable
import java.io.File
import kotlinx.serialization.Serializable

typealias LocalRuntime = LocalRuntimeInstaller

/** A downloaded binary next to the live one, its metadata, and the installed version it was prepared against. */
class UpdateCandidate(val binary: File, val metadata: LocalRuntimeMetadata, val baseVersion: String)

/** What update-transaction.json records before the swap: versions, candidate file names, an earlier rollback. */
@Serializable
data class UpdateTransaction(
    val fromVersion: String,
    val toVersion: String,
    val candidateBinary: String,
    val candidateMetadata: String,
    val hadRollback: Boolean,
)

object VersionNormalizer {
    /** "v1.2.3\n" and "1.2.3" compare equal: surrounding blanks and a leading v are dropped. */
    fun normalize(version: String): String = version.trim().removePrefix("v").removePrefix("V")
}

/** Closes [closeable], keeping a failure of close as suppressed by [cause] when there is one. */
fun closeFinally(closeable: Closeable?, cause: Throwable?) {
    if (closeable == null) return
    if (cause == null) {
        closeable.close()
    } else {
        try {
            closeable.close()
        } catch (closeFailure: Throwable) {
            cause.addSuppressed(closeFailure)
        }
    }
}
