/*
 * Packs many one-argument lambdas into one class, where the constructor's kind picks the branch
 * that every call runs. Each branch casts its argument to the type it needs, so a wrong argument
 * type throws ClassCastException. Every kind that is not listed, 16 included, falls to the last
 * branch, which turns on single-top launching for navigation options.
 */
package app.runtime

import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import com.dalvaro.andcode.core.api.OpenCodeProject
import kotlinx.serialization.json.JsonBuilder
import java.io.File

class SwitchFunction(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? =
        when (kind) {
        0 -> (p1 as OpenCodeProject).worktree
        // True only for a non-blank path other than the root, so both "" and "/" are rejected.
        1 -> (p1 as String).let { !it.isBlank() && it != "/" }
        2 -> {
            // Sets up a Json builder to skip unknown keys, accept lenient input and write default
            // values; kind 8 does the same.
            val builder = p1 as JsonBuilder
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            builder.encodeDefaults = true
            Unit
        }
        // Formats a byte as two lowercase hex digits, so a negative byte such as -1 becomes "ff"
        // rather than a signed value.
        3 -> "%02x".format(p1 as Byte)
        // Reads the process's status file under /proc (as CaseDispatcher kind 25 does); a missing
        // process or an unreadable file gives null.
        4 -> runCatching { File(File("/proc"), "${p1 as Long}/status").readText() }.getOrNull()
        5 -> "%02x".format(p1 as Byte)
        6 -> ((p1 as Pair<*, *>).first as File).exists()
        7 -> {
            val builder = p1 as JsonBuilder
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            Unit
        }
        8 -> {
            val builder = p1 as JsonBuilder
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            builder.encodeDefaults = true
            Unit
        }
        9 -> {
            // Only checks that the argument is a Float; the value itself is ignored.
            p1 as Float
            Unit
        }
        10 -> (p1 as String).length > 3
        // A numstat line: added, deleted and path, where a rename keeps the new path.
        11 -> {
            // A binary-file line "-\t-\timg.png" gives ("img.png", (0, 0)), because a count that
            // is not a number falls back to 0. A line "2\t1\told.kt => new.kt" keeps "new.kt".
            val parts = (p1 as String).split('\t')
            // A line with fewer than three fields, or an empty path after trimming, gives null.
            if (parts.size >= 3) {
                val path = TextUtil.renamedPath(parts[2]).trim('"', '{', '}')
                if (path.isNotEmpty()) {
                    val added = parts[0].toIntOrNull() ?: 0
                    val deleted = parts[1].toIntOrNull() ?: 0
                    Pair(path, Pair(added, deleted))
                } else {
                    null
                }
            } else {
                null
            }
        }
        12 -> (p1 as OpenCodeProject).id == "global"
        13 -> (p1 as OpenCodeProject).worktree
        14 -> (p1 as String).let { !it.isBlank() && it != "/" }
        // A kotlin.collections extension on the list (which one is not known; toList assumed).
        15 -> (p1 as ArrayList<*>).toList()
        17 -> {
            p1 as Boolean
            Unit
        }
        27 -> {
            val descriptor = p1 as NavArgumentBuilder
            descriptor.type = NavType.StringType
            Unit
        }
        28 -> {
            val descriptor = p1 as NavArgumentBuilder
            descriptor.type = NavType.StringType
            // Makes the string argument optional, with null as its default.
            descriptor.nullable = true
            descriptor.defaultValue = null
            Unit
        }
        else -> {
            (p1 as NavOptionsBuilder).launchSingleTop = true
            Unit
        }
        }
}
