/*
 * The action buttons under a panel, by kind; kind 0 is the preview panel's single "open" button.
 */
package app.runtime

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvaro.andcode.R

@Composable
fun Buttons(kind: Int, onClick: () -> Unit, modifier: Modifier?, enabled: Boolean) {
    when (kind) {
        else -> Button(onClick = onClick, enabled = enabled, modifier = (modifier ?: Modifier).fillMaxWidth().padding(8.dp)) {
            Text(stringResource(R.string.preview_open))
        }
    }
}
