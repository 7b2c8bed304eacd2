/*
 * Small pieces of the schedule list: the hint that asks for exact alarms (schedules fire late
 * without them) and a card's menu with run now, edit and delete.
 */
package app.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvaro.andcode.R

object TtsScreenContent {
    @Composable
    fun HintBanner(onClick: () -> Unit) {
        ListItem(
            headlineContent = { Text(stringResource(R.string.schedule_exact_alarm_hint)) },
            leadingContent = { Icon(Icons.Filled.Info, contentDescription = null) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).clickable(onClick = onClick),
        )
    }

    @Composable
    fun EventMenu(expanded: Boolean, onDismiss: (Boolean) -> Unit, onClick: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
        Box {
            IconButton(onClick = { onDismiss(true) }) {
                Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.schedule_menu))
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { onDismiss(false) }) {
                DropdownMenuItem(text = { Text(stringResource(R.string.schedule_run_now)) }, onClick = { onDismiss(false); onClick() })
                DropdownMenuItem(text = { Text(stringResource(R.string.schedule_edit)) }, onClick = { onDismiss(false); onEdit() })
                DropdownMenuItem(text = { Text(stringResource(R.string.schedule_delete)) }, onClick = { onDismiss(false); onDelete() })
            }
        }
    }
}
