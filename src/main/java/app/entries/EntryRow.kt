/*
 * One row of an editable list (ListItemContent): the entry's title, selected or not, opened by a
 * click, with edit and delete buttons where they are given; a locked entry shows a lock instead.
 */
package app.entries

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.runtime.ListEntry

/** The title an entry is listed under. */
fun entryTitle(entry: ListEntry): String = entry.id

@Composable
fun EntryRow(
    displayName: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    isLocked: Boolean,
    onEditClick: (() -> Unit)?,
    onDeleteClick: (() -> Unit)?,
) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(displayName, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.weight(1f))
        if (isLocked) Icon(Icons.Filled.Lock, contentDescription = null)
        onEditClick?.let { IconButton(onClick = it) { Icon(Icons.Filled.Edit, contentDescription = null) } }
        onDeleteClick?.let { IconButton(onClick = it) { Icon(Icons.Filled.Delete, contentDescription = null) } }
    }
}
