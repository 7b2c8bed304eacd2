/*
 * Renders a remote state's title, and for most kinds its subtitle, as Material text chosen by
 * kind. Kind 0 shows only the title on one ellipsized line. Kind 1 stacks the title over a muted
 * subtitle, each clipped to one line. Any other kind stacks both with no line limit, so long text
 * wraps.
 */
package app.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import app.remote.RemoteState

class ChatTextComposable(val model: RemoteState, val kind: Int) {
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                Text(text = model.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            1 -> {
                Column {
                    Text(
                        text = model.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The onSurfaceVariant color and the smaller body style mark the subtitle as
                    // secondary to the title.
                    Text(
                        text = model.subtitle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            else -> {
                Column {
                    Text(text = model.title, style = MaterialTheme.typography.bodyMedium)
                    Text(text = model.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
