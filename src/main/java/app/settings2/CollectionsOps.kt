/*
 * Reading fields of the JSON objects the CLI agents stream.
 */
package app.settings2

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

object CollectionsOps {
    /** The step's position in its turn (step_index), when it is a number. */
    fun stepIndex(step: JsonObject): Int? = (step["step_index"] as? JsonPrimitive)?.intOrNull
}
