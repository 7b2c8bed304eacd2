/*
 * The replies ModelListClient reads from Claude Code's stream-json control protocol, and what a
 * wait for the model list ends in. A reply's models are kept as the JSON of each model entry
 * ({"value", "displayName", "resolvedModel", ...}), so two replies compare equal when the CLI
 * reports the same models.
 */
package app.runtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

sealed interface ListModelsState
/** A line that is not the awaited reply. */
object ListModelsResponseMarker : ListModelsState
data class ListModelsSuccess(val models: List<String>) : ListModelsState
data class ListModelsError(val message: String) : ListModelsState

object ListModelsRequests {
    /** Reads a control_response line whose request id passes [requestId]. */
    fun parse(line: String, json: Json, requestId: (String) -> Boolean): ListModelsState {
        val root = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: return ListModelsResponseMarker
        if ((root["type"] as? JsonPrimitive)?.contentOrNull != "control_response") return ListModelsResponseMarker
        val response = root["response"] as? JsonObject ?: return ListModelsResponseMarker
        val id = (response["request_id"] as? JsonPrimitive)?.contentOrNull ?: return ListModelsResponseMarker
        if (!requestId(id)) return ListModelsResponseMarker
        if ((response["subtype"] as? JsonPrimitive)?.contentOrNull == "error") {
            return ListModelsError((response["error"] as? JsonPrimitive)?.contentOrNull ?: "error")
        }
        val models = ((response["response"] as? JsonObject)?.get("models") as? JsonArray)
            ?: return ListModelsError("no models in the reply")
        return ListModelsSuccess(models.map { it.toString() })
    }
}

/** How one reply moves the wait on. AnsweredResult is the first list, which starts the polling. */
sealed interface ListPollResult
object ListPollContinue : ListPollResult
data class PollUnchanged(val note: String? = null, val models: List<String>) : ListPollResult
data class PollDone(val message: String) : ListPollResult

/** How the wait ended: ModelList (a list, perhaps with a note), PollEndedEmpty or PollFailed. */
sealed interface PollState
object PollEndedEmpty : PollState
data class PollFailed(val message: String) : PollState
