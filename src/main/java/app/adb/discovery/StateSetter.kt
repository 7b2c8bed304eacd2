/*
 * Routes one incoming value into a shared Compose MutableState, with the kind of update fixed by
 * the case number given at construction. Cases 0 and 9 parse a FileNodeHolder's contents into
 * fresh RemoteSettings, cases 1 to 4 replace one field of the current RemoteSettings, and cases 10
 * and 14 toggle a string in a set. Every other case overwrites the state with the value cast to a
 * single type. Each caseId must be paired with a state, and with values, of the types that case
 * casts to, or a ClassCastException is thrown.
 */
package app.adb.discovery

import androidx.compose.runtime.MutableState
import app.connection.parseConnection
import app.scanner.FileNodeHolder
import app.remote.RemoteState

class StateSetter(state: MutableState<*>, private val caseId: Int) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    private val state = state as MutableState<Any?>

    override fun invoke(p1: Any?) {
        @Suppress("UNCHECKED_CAST")
        val value = p1 as Any?
        when (caseId) {
            0 -> {
                // Null contents or an unparsable connection returns early and leaves the state
                // unchanged.
                val uri = (value as FileNodeHolder).contents ?: return
                val connection = parseConnection(uri) ?: return
                // Missing name, host and password become empty strings, a missing or blank user
                // falls back to "opencode", and path is passed through as parsed.
                state.value = RemoteSettings(
                    name = connection.name.orEmpty(),
                    host = connection.host.orEmpty(),
                    user = connection.user.orEmpty().ifBlank { "opencode" },
                    password = connection.password.orEmpty(),
                    path = connection.path,
                )
            }
            // Cases 1 to 4 copy the current settings, so the state must already hold
            // RemoteSettings, for example after case 0 or 9 has run.
            1 -> state.value = (state.value as RemoteSettings).copy(name = value as String)
            2 -> state.value = (state.value as RemoteSettings).copy(host = value as String)
            3 -> state.value = (state.value as RemoteSettings).copy(user = value as String)
            4 -> state.value = (state.value as RemoteSettings).copy(password = value as String)
            5 -> state.value = value as Boolean
            6 -> state.value = value as String
            7 -> state.value = value as String
            8 -> state.value = value as String
            9 -> {
                val uri = (value as FileNodeHolder).contents ?: return
                val connection = parseConnection(uri) ?: return
                state.value = RemoteSettings(
                    name = connection.name.orEmpty(),
                    host = connection.host.orEmpty(),
                    user = connection.user.orEmpty().ifBlank { "opencode" },
                    password = connection.password.orEmpty(),
                    path = connection.path,
                )
            }
            10 -> {
                val key = value as String
                // Toggles membership: "a" with {"a","b"} gives {"b"}, while "c" gives
                // {"a","b","c"}. A new set is assigned rather than mutated in place.
                state.value = if (key in state.value as Set<String>) state.value as Set<String> - key else state.value as Set<String> + key
            }
            11 -> {
                state.value = value as RemoteState
            }
            12 -> {
                state.value = value as String
            }
            13 -> {
                state.value = value as String
            }
            14 -> {
                val key = value as String
                state.value = if (key in state.value as Set<String>) state.value as Set<String> - key else state.value as Set<String> + key
            }
            else -> state.value = value as String
        }
    }
}
