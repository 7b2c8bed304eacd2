/*
 * Packs many small one-argument callbacks into one Function1, where the constructor's case number
 * picks the body. Each case casts its argument to the type it expects, so a wrong argument kind
 * throws ClassCastException, and results range from Boolean and String to objects and Unit. Any
 * number not listed falls through to the final project check.
 */
package app.runtime

import app.connection.ConnectionBinding
import com.dalvaro.andcode.core.api.OpenCodeFileNode
import com.dalvaro.andcode.core.api.OpenCodeProject
import com.dalvaro.andcode.core.api.ProtocolDetectingOpenCodeApi
import com.dalvaro.andcode.data.connection.ConnectionProfile
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import java.io.File
import java.nio.file.Path

/**
 * Bundles several small one-argument lambdas; [caseId] selects which body runs.
 */
class CaseDispatcher(
    private val caseId: Int // Selects which lambda body runs.
) : Function1<Any?, Any?> {
    override fun invoke(v: Any?): Any? {
        when (caseId) {
            // Parses the captured inner text of a task-notification match; a notification results
            // only when a tool-use id or task id is non-blank, and a missing status, summary or
            // result becomes an empty string.
            0 -> { val m = v as MatchResult
            val k = m.groupValues[1]
            val tool = tagValue(k, "tool-use-id")?.takeIf { it.isNotBlank() }
            val task = tagValue(k, "task-id")?.takeIf { it.isNotBlank() }
            return if (tool == null && task == null) null
            else TaskNotification(
                toolUseId = tool,
                taskId = task,
                status = tagValue(k, "status").orEmpty(),
                summary = tagValue(k, "summary").orEmpty(),
                body = tagValue(k, "result").orEmpty(),
            ) }
            1 -> { val text = v as String
            return "<task-notification>" in text }
            2 -> { val obj = v as JsonObject
            return obj.str("type") == "user" }
            3 -> { val f = v as File
            // Keeps only regular files of at most 2 MiB (2,097,152 bytes).
            return f.isFile && f.length() <= 2_097_152L }
            4 -> { val f = v as File
            return !f.isDirectory }
            5 -> { val f = v as File
            // Lowercased name as a case-insensitive key; case 7 does the same for file nodes.
            return f.name.lowercase() }
            6 -> { val n = v as OpenCodeFileNode
            return n.type != "directory" }
            7 -> { val n = v as OpenCodeFileNode
            return n.name.lowercase() }
            8 -> { val f = v as File
            // Rejects entries named .git or node_modules.
            return f.name != ".git" && f.name != "node_modules" }
            9 -> { val el = v as JsonElement
            val p = (el as? JsonObject)?.get("text") as? JsonPrimitive
            // Non-objects and objects lacking a primitive text field give an empty string.
            return p?.contentOrNull ?: "" }
            10 -> { val b = v as JsonElement
            // Takes a part either as an object with a text field or as a bare primitive; arrays
            // give an empty string, as does JSON null through contentOrNull.
            return when (b) {
            is JsonObject -> (b["text"] as? JsonPrimitive)?.contentOrNull ?: ""
            is JsonPrimitive -> b.contentOrNull ?: ""
            else -> ""
        } }
            11 -> { val b = v as Throwable
            return Unit }
            12 -> { val builder = v as JsonBuilder
            // Builder presets: this one and cases 14, 24 and 28 allow unknown keys and lenient
            // input, 13 and 16 allow only unknown keys, and 15, 17, 20, 22 and 23 also encode
            // defaults.
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            return Unit }
            13 -> { val builder = v as JsonBuilder
            builder.ignoreUnknownKeys = true
            return Unit }
            14 -> { val builder = v as JsonBuilder
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            return Unit }
            15 -> { val builder = v as JsonBuilder
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            builder.encodeDefaults = true
            return Unit }
            16 -> { val builder = v as JsonBuilder
            builder.ignoreUnknownKeys = true
            return Unit }
            17 -> { val builder = v as JsonBuilder
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            builder.encodeDefaults = true
            return Unit }
            18 -> { val p = v as Path
            return p.toString() }
            19 -> { val profile = v as ConnectionProfile
            return ConnectionBinding(profile, ProtocolDetectingOpenCodeApi(profile)) }
            20 -> { val builder = v as JsonBuilder
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            builder.encodeDefaults = true
            return Unit }
            21 -> { val f = v as File
            return f.isFile && f.extension.equals("log", ignoreCase = true) }
            22 -> { val builder = v as JsonBuilder
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            builder.encodeDefaults = true
            return Unit }
            23 -> { val builder = v as JsonBuilder
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            builder.encodeDefaults = true
            return Unit }
            24 -> { val builder = v as JsonBuilder
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            return Unit }
            25 -> { val pid = v as Long
            // Reads the kernel status file for the pid; a missing process or an unreadable file
            // gives null.
            return runCatching { File("/proc/$pid/status").readText() }.getOrNull() }
            26 -> { val pid = v as Long
            // Narrowed to Int because the platform call takes an int pid.
            android.os.Process.killProcess(pid.toInt())
            return Unit }
            // Normalises a numeric id to Long, e.g. Int 42 becomes 42L; other types give null.
            27 -> { return when (v) {
            is Long -> v
            is Int -> v.toLong()
            else -> null
        } }
            28 -> { val builder = v as JsonBuilder
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            return Unit }
            else -> { val it = v as OpenCodeProject
            // Matches only the project whose id is exactly global.
            return it.id == "global" }
        }
    }
}
