/*
 * A label and its value on one line (ComposableRenderer kind 22).
 */
package app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/** A label and its value on one line, the value in [valueStyle] and [weight]; [modifier] null is the default. */
@Composable
fun DetailRow(label: String, value: String, modifier: Modifier?, valueStyle: TextStyle, weight: FontWeight) {
    Row((modifier ?: Modifier).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = valueStyle, fontWeight = weight)
    }
}
