/*
 * The voice overlay's content: what was heard, the agent's answer as it streams, an error, and
 * while the agent asks for a permission the three replies (PermissionReplyHandler). When the
 * session rests or failed, a button listens again.
 */
package app.audio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.runtime.PermissionChoice
import com.dalvaro.andcode.R
import kotlinx.coroutines.launch

@Composable
fun AssistantPanel(session: AssistantSession) {
    MaterialTheme {
        Surface(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                // The partial transcript wins while it is non-empty. Otherwise the final
                // transcript is shown, and nothing is shown when both are empty.
                val heard = session.partialTranscript.value.ifEmpty { session.transcript.value }
                if (heard.isNotEmpty()) Text(heard, style = MaterialTheme.typography.titleMedium)
                if (session.response.value.isNotEmpty()) Text(session.response.value, Modifier.padding(top = 8.dp))
                session.errorMessage.value?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
                val request = session.pendingPermission.value
                val assistant = session.assistant
                // The permission replies need both a pending request and an assistant to answer
                // through. If either is missing, the whole block is hidden.
                if (request != null && assistant != null) {
                    Text(stringResource(R.string.assistant_permission_asked, request.permission), Modifier.padding(top = 8.dp))
                    Row {
                        // Three fixed choices, each paired with its label, laid out once, then
                        // always reject.
                        for ((choice, label) in listOf(
                            PermissionChoice.ONCE to R.string.assistant_permission_once,
                            PermissionChoice.ALWAYS to R.string.assistant_permission_always,
                            PermissionChoice.REJECT to R.string.assistant_permission_reject,
                        )) {
                            // The reply is launched in the session's own scope, not one tied to
                            // this composable. PermissionReplyHandler receives the assistant, the
                            // request, the chosen reply and the session.
                            OutlinedButton(
                                onClick = { session.scope.launch(block = PermissionReplyHandler(assistant, request, choice, session)) },
                                Modifier.padding(end = 8.dp),
                            ) { Text(stringResource(label)) }
                        }
                    }
                }
                val state = session.voiceState.value
                // The listen button appears only when the session rests or has failed. In every
                // other state it is hidden.
                if (state == AssistantState.IDLE || state == AssistantState.ERROR) {
                    Button(onClick = { session.startListening() }, Modifier.padding(top = 8.dp)) {
                        Text(stringResource(R.string.assistant_listen))
                    }
                }
            }
        }
    }
}
