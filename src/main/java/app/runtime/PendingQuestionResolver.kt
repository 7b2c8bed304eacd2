/*
 * Answers a pending question by loading its request file from the question store, rebuilding the
 * question request and writing an allow reply that carries the chosen answers. resolve returns
 * false when the file is absent or unreadable, or cannot be turned into a request. It returns true
 * once the reply is written.
 */
package app.runtime

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

internal class PendingQuestionResolver(
    private val service: ClaudeCodeProvider,
    private val requestId: String,
    private val answers: List<List<String>>,
) {
    suspend fun resolve(): Boolean {
        val host = service.host
        val files = host.questionStore
        val dir = files.directory
        val codec = files.json
        val file = java.io.File(dir, "$requestId.json")
        // Decoding failures are swallowed, so a malformed file is treated the same as a missing
        // one.
        val wrapper = if (file.isFile) {
            runCatching { codec.decodeFromString(QuestionFile.serializer(), file.readText()) }.getOrNull()
        } else null
        // Types are compared case-insensitively, and any type other than question or elicitation
        // is treated as a permission request.
        val hook = wrapper?.let { payload ->
            val kind = when (payload.type.lowercase(java.util.Locale.ROOT)) {
                "question" -> QuestionKind.QUESTION
                "elicitation" -> QuestionKind.ELICITATION
                else -> QuestionKind.PERMISSION
            }
            // A blank title falls back to the tool name.
            QuestionRecord(
                payload.id,
                payload.sessionId,
                kind,
                payload.toolName,
                payload.input.toString(),
                payload.title.ifBlank { payload.toolName },
                payload.toolUseId,
            )
        } ?: return false
        val record = files.toQuestionRequest(hook) ?: return false
        val selected = linkedMapOf<String, String>()
        // Answers are matched to questions by position, and each question's selections are joined
        // with a comma and a space, so ["A","B"] becomes "A, B". Questions whose answer is missing
        // or blank are left out. If two questions share the same text, the later answer wins, and
        // the map keeps insertion order.
        record.questions.forEachIndexed { index, question ->
            val answer = answers.getOrNull(index).orEmpty().joinToString(", ")
            if (answer.isNotBlank()) selected[question.question] = answer
        }
        // Takes the original questions array from the hook input as text, and falls back to an
        // empty array when the input is not a JSON object or has no questions.
        val requestInput = runCatching {
            host.json.parseToJsonElement(hook.input).jsonObject["questions"]?.toString() ?: "[]"
        }.getOrDefault("[]")
        val answerDoc = JsonObject(
            selected.mapValues { JsonPrimitive(it.value) },
        )
        // The same answer object goes both inside updatedInput, next to the original questions,
        // and into the reply's answers field.
        files.writeReply(
            requestId,
            PermissionReply(
                decision = "allow",
                always = false,
                message = null,
                updatedInput = JsonObject(
                    mapOf(
                        "questions" to runCatching { codec.parseToJsonElement(requestInput) }
                            .getOrDefault(JsonArray(emptyList())),
                        "answers" to answerDoc,
                    ),
                ),
                answers = answerDoc,
            ),
        )
        return true
    }
}
