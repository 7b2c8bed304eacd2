/*
 * Draws a small chip label: a 14 dp icon followed by text, where the overflow flag switches both
 * the icon and the text together.
 */
package app.chat

import com.dalvaro.andcode.R
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.accounts.AccountScreen
import app.ui.countIcon

@Composable
internal fun ChipLabel(overflow: Boolean, count: Int) {
    Icon(imageVector = if (overflow) AccountScreen.overflowIcon() else countIcon(), contentDescription = null, modifier = Modifier.size(14.dp))
    // Without overflow the text is the count with a plus sign, so a count of 3 shows "+3"; on
    // overflow the count is ignored.
    Text(text = if (overflow) stringResource(R.string.chat_chip_more) else "+$count", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelMedium)
}
