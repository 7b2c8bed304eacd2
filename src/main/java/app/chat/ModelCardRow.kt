/*
 * One model of the model picker (ListItemContent kind 0): its name, marked when selected, picked
 * by a click; the more button shows or hides the model's id and context size.
 */
package app.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvaro.andcode.core.api.OpenCodeModel

@Composable
fun ModelCardRow(model: OpenCodeModel, isSelected: Boolean, isExpanded: Boolean, onClick: () -> Unit, onMoreClick: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // The whole row picks the model, but the more button inside it handles its own clicks, so
        // tapping it calls onMoreClick rather than onClick.
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name the row's free width and keeps the button at the right
            // edge; a selected model differs only by its SemiBold weight.
            Text(model.name, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.weight(1f))
            IconButton(onClick = onMoreClick) { Icon(Icons.Filled.MoreVert, contentDescription = null) }
        }
        if (isExpanded) {
            // A missing limit or context size counts as 0, so only the id is shown: a model "m1"
            // with context 200000 reads "m1 · 200000", and without one just "m1".
            val context = model.limit?.context ?: 0L
            Text(if (context > 0) "${model.id} · $context" else model.id, style = MaterialTheme.typography.bodySmall)
        }
    }
}
