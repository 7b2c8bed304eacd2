/*
 * Renders the one-based position of a lazy list row, so index 0 shows "1", as small text in the
 * index color.
 */
package app.adb.discovery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import app.theme.ColorHolder

val IndexedItemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
    app.runtime.Text((index + 1).toString(), androidx.compose.foundation.layout.c_2.r(Modifier, 40), ColorDefaults.indexColor, 12.sp, fontFamily = ColorHolder.textStyle, textAlign = ClickAction(6), lineHeight = 18.sp)
}
