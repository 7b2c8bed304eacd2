/*
 * Draws a model's status card inside a column: a header row with an activity icon, status text,
 * badge and optional ready mark, then an optional second row with the title and a ready label,
 * then details chosen by the state's type. The state drives most choices. Loading switches the
 * header to a spinner or tinted icon and shows the status in a pill, and Error adds its message
 * below. The importing and importFailed flags change only the leading icon and are passed on to
 * LoadingDetails.
 */
package app.chat

import com.dalvaro.andcode.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.chat.ModelStatus.Error
import app.chat.ModelStatus.Loading
import app.chat.ModelStatus.Ready
import app.graphics.readyIcon
import app.icons.modelIcon
import app.shared.formatMessage
import app.shared.importFailedIcon
import app.settings2.StatusBadge

@Composable
fun ColumnScope.ModelCard(
    title: String?,
    state: ModelStatus,
    importing: Boolean,
    importFailed: Boolean,
    label: Color,
    statusText: String,
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner needs both flags, so importing while the state is Ready or Error still
            // shows the static icon.
            if (importing && state is Loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = label,
                    strokeWidth = 2.dp,
                )
            } else {
                // A failed import swaps in the failure icon and gives it a spoken description;
                // otherwise the icon is decorative with a null description. Its tint follows label
                // only while loading.
                Icon(
                    if (importFailed) importFailedIcon() else modelIcon(),
                    if (importFailed) stringResource(R.string.chat_model_import_failed) else null,
                    modifier = Modifier.size(16.dp),
                    tint = if (state is Loading) label else MaterialTheme.colorScheme.primary,
                )
            }

            // While loading, the status sits in a compact pill and a weighted spacer pushes the
            // badge to the far end; otherwise the text itself takes the spare width and is cut to
            // one ellipsized line.
            if (state is Loading) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                    contentColor = MaterialTheme.colorScheme.primary,
                ) {
                    Text(text = statusText)
                }
                Spacer(modifier = Modifier.weight(1f))
            } else {
                Text(
                    text = statusText,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            StatusBadge(state.badge, state.isReady)
            // The ready mark depends only on isReady, so a Loading state that reports ready still
            // shows it here, though not the ready label in the second row.
            if (state.isReady) {
                Icon(
                    readyIcon(),
                    stringResource(R.string.chat_model_ready),
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The second row appears only when it has content. For example, a null title with a
        // non-Loading ready state gives a spacer plus the ready label, while a null title with
        // Loading skips the row entirely.
        if (title != null || state !is Loading && state.isReady) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (title != null) {
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else {
                    // Without a title, this spacer keeps the ready label pushed to the end of the
                    // row.
                    Spacer(modifier = Modifier.weight(1f))
                }
                if (state !is Loading && state.isReady) {
                    Text(
                        text = stringResource(R.string.chat_model_ready),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // Ready adds nothing below the rows.
        when (state) {
            is Loading -> LoadingDetails(state, importing, importFailed)
            is Ready -> Unit
            is Error -> {
                val errorMessage = state.message
                if (!errorMessage.isNullOrBlank()) {
                    // Keyed on the message, so formatting reruns only when the text changes, not
                    // on every recomposition; a null or blank message draws nothing.
                    val bounce = remember(errorMessage) { formatMessage(6, errorMessage, false) }
                    Text(
                        text = bounce.text,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                    )
                }
            }
        }
    }
}
