/*
 * Single-argument counterpart of ActionDispatcher: a selector chosen at construction picks one
 * conversion, and each branch casts its argument. Branches return a key, a filter decision, a
 * formatted value, the argument itself or Unit.
 */
package app.context

import app.chat.ChatListItem
import app.chat.ui.FileFilters
import app.opencode.actions.OpenCodeAction
import com.dalvaro.andcode.core.api.PermissionRequest
import java.io.File

class ValueTransform : (Any?) -> Any? {
    @JvmField
    val selector: Int

    constructor(value: Int) {
        selector = value
    }

    override fun invoke(p1: Any?): Any? = when (selector) {
        0 -> p1 as? AbstractDispatcher
        // Formats one byte as two lowercase hex digits: 10 gives 0a, and a negative byte is shown
        // unsigned, so -1 gives ff.
        1 -> String.format("%02x", (p1 as Byte))
        2 -> {
            (p1 as m4.h_2).c = true
            Unit
        }
        3 -> p1
        4 -> Unit
        5 -> (p1 as OpenCodeAction).key
        // Strips trailing punctuation, closing brackets and quotes from a regex match, so "done.)"
        // becomes "done".
        6 -> (p1 as MatchResult).value.trimEnd { it in ".,;:!?)]}'\"`" }
        // Rejects directory names in the excluded set and any hidden name starting with a dot.
        7 -> (p1 as File).let { it.name !in FileFilters.excludedDirectories && !it.name.startsWith(".") }
        // Accepts only regular files whose lowercased extension is supported, so NOTES.MD passes
        // when md is listed.
        8 -> (p1 as File).let { it.isFile && it.extension.lowercase() in FileFilters.supportedExtensions }
        9 -> p1 as String
        10 -> Unit
        11 -> Unit
        12 -> Unit
        13 -> Unit
        14 -> Unit
        15 -> Unit
        16 -> Unit
        17 -> Unit
        18 -> Unit
        19 -> Unit
        20 -> Unit
        21 -> Unit
        22 -> Unit
        23 -> Unit
        24 -> p1 as Int
        25 -> Unit
        26 -> Unit
        27 -> Unit
        28 -> (p1 as ChatListItem).key
        else -> "permission-${(p1 as PermissionRequest).id}"
    }
}
