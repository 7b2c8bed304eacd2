/*
 * The thin line between two rows of a settings list, indented to start under the row text.
 */
package app.settings2

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowDivider() {
    HorizontalDivider(Modifier.padding(start = 56.dp))
}
