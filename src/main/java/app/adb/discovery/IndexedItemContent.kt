/*
 * Renders the one-based position of a lazy list row, so index 0 shows "1", as small text in the
 * index color.
 */
package app.adb.discovery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import app.theme.ColorDefaults
import app.theme.ColorHolder
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

val IndexedItemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
    Text((index + 1).toString(), Modifier.width(40.dp), ColorDefaults.indexColor, fontSize = 12.sp, fontFamily = ColorHolder.textStyle, textAlign = TextAlign.End, lineHeight = 18.sp)
}
