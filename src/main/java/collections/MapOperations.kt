/*
 * An icon and a text side by side, both drawn in one colour (TextRow restarts it with the icon,
 * text, colour and click it captured). The colour comes packed as Color's Long value, as Java
 * callers pass it; the row answers clicks only when it is given an onClick.
 */
@file:JvmName("MapOperations")

package collections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun iconTextRow(icon: ImageVector, text: String, color: Long, onClick: (() -> Any?)? = null) {
    val tint = Color(color.toULong())
    Row(
        modifier = if (onClick != null) Modifier.clickable { onClick() } else Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = tint)
        Text(text, color = tint)
    }
}
