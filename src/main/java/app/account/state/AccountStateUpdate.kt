/*
 * Packs many one-string closures into a single function type: the constructor captures a string
 * and a selector, and invoke casts its argument to whatever type that selector expects. Kinds 0–2
 * return AccountUiState copies, and many other kinds set semantics descriptions. The rest filter
 * or relabel QueuedMessage lists, quote shell arguments, emit to a Publisher, or act as predicates
 * and string builders. Passing the wrong argument type for a kind throws ClassCastException.
 */
package app.account.state

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import app.chat.QueuedMessage
import app.events.Publisher
import app.runtime.ProotCommands
import com.dalvaro.andcode.core.api.OpenCodePart
import java.io.File

/**
 * Single-argument callbacks that capture one string; [kind] selects which one runs.
 */
class AccountStateUpdate(private val value: String, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val value = value
        return when (kind) {
            0 -> (p1 as AccountUiState).copy(passwordInput = value)

            1 -> {
                // Only digits, max six — drop anything a user pastes that isn't.
                val digits = value.filter { it.isDigit() }.take(6)
                (p1 as AccountUiState).copy(totpInput = digits)
            }

            2 -> (p1 as AccountUiState).copy(emailInput = value)

            3 -> {
                // The first regex group decides whether the captured value is treated as a project
                // path.
                val kind = (p1 as MatchResult).groupValues[1]
                val raw = if (kind == "project") {
                    // Keep only the last path segment, unless it is blank.
                    val name = value.trimEnd('/').substringAfterLast('/')
                    if (name.isNotBlank()) name else value
                } else value
                ProotCommands.quote(raw)
            }

            4 -> (p1 as SemanticsPropertyReceiver).run { contentDescription = value }

            5 -> (p1 as SemanticsPropertyReceiver).run { stateDescription = value }

            6 -> (p1 as SemanticsPropertyReceiver).run { contentDescription = value }

            // Only messages without a session take value as their session, and existing session
            // ids stay as they are.
            7 -> (p1 as List<QueuedMessage>)
                .map { m -> if (m.sessionId == null) m.copy(sessionId = value) else m }

            8 -> (p1 as List<QueuedMessage>).filterNot { it.id == value }

            9 -> (p1 as SemanticsPropertyReceiver).run { contentDescription = value }

            10 -> (p1 as SemanticsPropertyReceiver).run { contentDescription = value }

            11 -> (p1 as SemanticsPropertyReceiver).run { contentDescription = value }

            12 -> (p1 as SemanticsPropertyReceiver).run { contentDescription = value }

            13 -> (p1 as SemanticsPropertyReceiver).run { contentDescription = value }

            14 -> (p1 as Publisher).run { emit(value) }

            15 -> (p1 as OpenCodePart).sessionId == value

            16 -> {
                val prefix = (p1 as String).trim()

                // With value "src/main" and argument " main " the result is true, and a blank
                // argument always gives false.
                prefix.isNotEmpty() && value.endsWith(prefix)
            }

            17 -> (p1 as String) == value

            // The captured value acts as a case-insensitive suffix, so ".kt" matches "Main.KT".
            18 -> (p1 as File).name.endsWith(value, ignoreCase = true)

            // The captured string is prepended, so value "x-" and argument "1" give "x-1".
            19 -> value + (p1 as String)

            else -> (p1 as SemanticsPropertyReceiver).run { contentDescription = value }
        }
    }
}
