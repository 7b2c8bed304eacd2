/*
 * The preview panel's head row: the page's title, optionally its address, and the open, refresh
 * and close buttons.
 */
package app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.models.PreviewModel
import com.dalvaro.andcode.R

@Composable
fun InfoRow(
    preview: PreviewModel,
    showUrl: Boolean,
    modifier: Modifier?,
    onOpen: () -> Unit,
    onRefresh: () -> Unit,
    onClose: () -> Unit,
) {
    Row(modifier = (modifier ?: Modifier).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(preview.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            if (showUrl) {
                Text(preview.url, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
        IconButton(onClick = onOpen) { Icon(Icons.Filled.PlayArrow, stringResource(R.string.preview_open)) }
        IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, stringResource(R.string.preview_refresh)) }
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, stringResource(R.string.preview_close)) }
    }
}
