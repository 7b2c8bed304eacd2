/*
 * The questions and permission requests a running Claude Code turn is waiting on. Each request is
 * a file <directory>/<id>.json (a QuestionFile); the answer is written next to it as
 * <id>.reply.json (a PermissionReply), which also wakes the turn that waits for it.
 */
package app.runtime

import com.dalvaro.andcode.core.api.QuestionOption
import com.dalvaro.andcode.core.api.QuestionPrompt
import com.dalvaro.andcode.core.api.QuestionRequest
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** A request of the CLI as stored: "question" (AskUserQuestion), "elicitation" or a tool "permission". */
@Serializable
data class QuestionFile(
    val type: String,
    val id: String,
    val sessionId: String,
    val toolName: String,
    val input: JsonElement,
    val title: String = "",
    val toolUseId: String? = null,
)

enum class QuestionKind { QUESTION, ELICITATION, PERMISSION }

data class QuestionRecord(
    val id: String,
    val sessionId: String,
    val kind: QuestionKind,
    val toolName: String,
    val input: String,
    val title: String,
    val toolUseId: String?,
)

/** The answer to a request: allow or deny, the input the tool runs with, and a question's answers. */
@Serializable
data class PermissionReply(
    val decision: String,
    val always: Boolean,
    val message: String? = null,
    val updatedInput: JsonObject = JsonObject(emptyMap()),
    val answers: JsonObject = JsonObject(emptyMap()),
)

class QuestionStore(val directory: File, val json: Json) {
    /** The runtime folder the store lives in (SessionRepository keeps it at <runtime>/claude-questions). */
    val runtimeDirectory: File get() = directory.absoluteFile.parentFile

    private val waiting = ConcurrentHashMap<String, CompletableFuture<PermissionReply>>()

    fun add(file: QuestionFile): CompletableFuture<PermissionReply> {
        directory.mkdirs()
        val reply = CompletableFuture<PermissionReply>().also { waiting[file.id] = it }
        File(directory, "${file.id}.json").writeText(json.encodeToString(QuestionFile.serializer(), file))
        return reply
    }

    fun writeReply(id: String, reply: PermissionReply) {
        File(directory, "$id.reply.json").writeText(json.encodeToString(PermissionReply.serializer(), reply))
        File(directory, "$id.json").delete()
        waiting.remove(id)?.complete(reply)
    }

    /** Requests not answered yet, oldest first. */
    fun pending(): List<QuestionFile> =
        directory.listFiles { f -> f.name.endsWith(".json") && !f.name.endsWith(".reply.json") }.orEmpty()
            .sortedBy { it.lastModified() }
            .mapNotNull { runCatching { json.decodeFromString(QuestionFile.serializer(), it.readText()) }.getOrNull() }

    /** Drops a request that will not be answered any more. */
    fun remove(id: String) {
        File(directory, "$id.json").delete()
        waiting.remove(id)?.cancel(false)
    }

    /** An AskUserQuestion request as the app shows it; null for anything else. */
    fun toQuestionRequest(record: QuestionRecord): QuestionRequest? {
        if (record.kind == QuestionKind.PERMISSION) return null
        val input = runCatching { json.parseToJsonElement(record.input).jsonObject }.getOrNull() ?: return null
        val questions = (input["questions"] as? JsonArray).orEmpty().mapNotNull { element ->
            val q = element as? JsonObject ?: return@mapNotNull null
            QuestionPrompt(
                question = q.text("question") ?: return@mapNotNull null,
                header = q.text("header"),
                options = (q["options"] as? JsonArray).orEmpty().mapNotNull { o ->
                    (o as? JsonObject)?.let { QuestionOption(it.text("label") ?: return@mapNotNull null, it.text("description")) }
                },
                multiple = (q["multiSelect"] as? JsonPrimitive)?.booleanOrNull == true,
            )
        }
        return QuestionRequest(record.id, record.sessionId, questions)
    }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
}
