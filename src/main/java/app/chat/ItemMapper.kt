/*
 * Maps one argument to a key, label, semantics effect or placeholder result, with the integer kind
 * fixed at construction choosing the branch. Each branch casts the argument to the type it
 * expects, so the wrong type for a kind throws ClassCastException. Unlisted kinds return Unit.
 */
package app.chat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import app.links.LinkPatterns
import app.links.LinkTarget
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Small single-argument lambdas (item keys, labels, semantics and no-op callbacks), selected by [kind].
 */
internal class ItemMapper(
    private val kind: Int,
) : (Any?) -> Any {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any =
        when (kind) {
            // The key comes from the question id, for example id q1 gives question-q1, so keys are
            // unique only while ids are.
            0 -> "question-${(value as QuestionEntry).question.id}"
            1 -> Unit
            2 -> Unit
            3 -> Unit
            4 -> Unit
            5 -> Unit
            6 -> Unit
            7 -> (value as OptionItem).text
            8 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            9 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            10 -> Unit
            11 -> (value as OptionItem).text
            12 -> Unit
            13 -> Unit
            14 -> Unit
            15 -> false
            16 -> {
                // Shows the primitive's string content, falling back to its JSON text when
                // contentOrNull is null; a JsonNull under key a prints as a: null.
                val (key, element) = value as Map.Entry<String, JsonPrimitive>
                "$key: ${element.contentOrNull ?: element}"
            }
            17 -> {
                val (key, element) = value as Map.Entry<String, JsonPrimitive>
                "$key: ${element.contentOrNull ?: element}"
            }
            18 -> (value as ListItem).key
            19 -> (value as ListItem).key
            20 -> (value as ListItem).key
            21 -> {
                // The fav- and recent- prefixes stop a model listed in both sections from
                // colliding, so provider p with model m gives fav-p-m here and recent-p-m below.
                val selection = value as ProviderModel
                "fav-${selection.provider.id}-${selection.model.id}"
            }
            22 -> {
                val selection = value as ProviderModel
                "recent-${selection.provider.id}-${selection.model.id}"
            }
            // Distinct links found in the message text
            23 ->
                LinkPatterns.urlRegex
                    .findAll((value as ChatMessage).text)
                    .map { it.value }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .toList()
            // Wraps a raw link string as a LinkTarget with the second flag false.
            24 -> LinkTarget(value as String, false)
            25 -> (value as LinkTarget).url
            26 -> Unit
            27 -> Unit
            28 -> Unit
            else -> Unit
        }
}
