/*
 * The heading of a group of settings rows, and the icons the about rows use.
 */
package core

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Shows a group's title in the theme's titleSmall style and primary colour, with 4 dp of padding
 * above and below and none at the sides.
 */
@Composable
fun SectionHeader(title: String) {
    Text(title, Modifier.padding(vertical = 4.dp), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
}

/**
 * This is a getter, not a stored field, so each read returns Icons.Filled.Info from the Material
 * icons set.
 */
val rowIcon: ImageVector get() = Icons.Filled.Info

/**
 * This works like rowIcon but gives Icons.Filled.Star.
 */
val trailingIcon: ImageVector get() = Icons.Filled.Star
