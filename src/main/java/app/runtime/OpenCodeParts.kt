/*
 * Reads and rewrites the JSON state map that an OpenCodePart carries. It pulls either the subagent
 * log URI or any other string value out of that state. It also builds a copy of a part with a new
 * status, plus optional subagent parts and output.
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodePart
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal object OpenCodeParts {
    /**
     * Null is a member, so a part with no type also matches.
     */
    val partTypes = setOf("PLANNER_RESPONSE", "SYSTEM_MESSAGE", null)

    /**
     * A missing, non-string or blank value gives null.
     */
    fun subagentLogUri(part: OpenCodePart): String? =
        (part.state?.get("subagent_log_uri") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    fun JsonObject.readStringState(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Returns [part] with its state's status set to [status], and with
     * [subagentParts] and [output] added when they are given.
     */
    fun copyPartWithStatus(
        part: OpenCodePart,
        status: String,
        subagentParts: JsonElement?,
        output: String?,
    ): OpenCodePart {
        // A part with no state starts from an empty map, and the part's own map is not changed.
        // Null extras leave any existing entries as they are.
        val state = (part.state ?: emptyMap()).toMutableMap()
        state["status"] = JsonPrimitive(status)
        subagentParts?.let { state["subagent_parts"] = it }
        output?.let { state["output"] = JsonPrimitive(it) }
        return part.copy(state = state)
    }
}
