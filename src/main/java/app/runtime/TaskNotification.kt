/*
 * A background task's notification as Claude Code writes it into a transcript, inside
 * <task-notification> with one tag per field (CaseDispatcher case 0 reads it), and the helpers
 * that read such tags and JSON string fields.
 */
package app.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

data class TaskNotification(
    val toolUseId: String?,
    val taskId: String?,
    val status: String,
    val summary: String,
    val body: String,
)

/** The text between <[tag]> and </[tag]> in [text], or null when the tag is missing. */
fun tagValue(text: String, tag: String): String? =
    Regex("<${Regex.escape(tag)}>(.*?)</${Regex.escape(tag)}>", RegexOption.DOT_MATCHES_ALL).find(text)?.groupValues?.get(1)

/** The field [key] as a string, or null when it is missing or not a primitive. */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
