/*
 * Bundles many one-argument lambdas into a single class chosen by the integer kind. Each branch
 * casts its argument to the type it expects, then configures a Json builder, derives a string key,
 * formats text, or does nothing and returns Unit. Passing the wrong type for a kind throws
 * ClassCastException at the cast, and unlisted kinds fall to else and return Unit.
 */
package app.chat

import app.entries.IdentifiedEntry
import app.entries.LabelEntry
import app.entries.ReferenceEntry
import app.runtime.SessionEntry
import app.values.KeyedItem
import app.values.KeyedValue
import com.dalvaro.andcode.core.api.ConfiguredProvider
import com.dalvaro.andcode.core.api.McpServer
import com.dalvaro.andcode.core.api.OpenCodeCommand
import com.dalvaro.andcode.core.api.OpenCodeSkill
import kotlinx.serialization.json.JsonBuilder

class ConfigLambda(val kind: Int) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = when(kind) {
        0 -> {
            // empty semantics block
            Unit
        }
        1 -> {
            (o as JsonBuilder).ignoreUnknownKeys = true
            Unit
        }
        2 -> (o as KeyedRow).key
        // The prefixes keep keys from the three entry types apart even when the underlying values
        // match, so id 7 gives "a-7" while reference key 7 gives "r-7".
        3 -> "a-" + (o as IdentifiedEntry).item.id
        4 -> "r-" + (o as ReferenceEntry).ref.key
        5 -> "f-" + (o as LabelEntry).label
        6 -> {
            Unit
        }
        7 -> {
            (o as KeyedValue).key
        }
        8 -> {
            (o as KeyedItem).key
        }
        9 -> {
            val e = o as SessionEntry
            // Joins the runtime id and session id, so runtime r1 with session s2 gives "r1/s2".
            val r = e.ref
            "${r.runtimeId}/${r.session.id}"
        }
        10 -> {
            Unit
        }
        11 -> {
            val builder = o as JsonBuilder
            builder.ignoreUnknownKeys = true
            // Adds relaxed JSON syntax on top of ignoring unknown keys; kind 18 applies the same
            // two settings.
            builder.isLenient = true
            Unit
        }
        12 -> (o as McpServer).name
        13 -> {
            val s = o as String
            // empty parts and parts with special or quote characters are wrapped in single quotes
            val escaped =
                if (s.isNotEmpty() &&
                    s.all { it.isLetterOrDigit() || it in "-_./:=@%+," })
                    // Each inner single quote becomes '"'"', so it's turns into 'it'"'"'s' and an
                    // empty string turns into ''.
                    s else "'${s.replace("'", "'\"'\"'")}'"
            escaped
        }
        14 -> {
            // A null key or value prints as null, and a non-String key or value throws
            // ClassCastException.
            val e = o as Map.Entry<*, *>
            "${e.key as String?}: ${e.value as String?}"
        }
        15 -> (o as ConfiguredProvider).id
        16 -> (o as OpenCodeCommand).name
        17 -> (o as OpenCodeSkill).name
        18 -> {
            val builder = o as JsonBuilder
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            Unit
        }
        19 -> {
            Unit
        }
        20 -> {
            Unit
        }
        21 -> {
            Unit
        }
        22 -> {
            Unit
        }
        23 -> {
            Unit
        }
        24 -> {
            Unit
        }
        25 -> Unit
        else -> Unit
    }
}
