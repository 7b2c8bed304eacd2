/*
 * Spacing shared by the app's lists.
 */
package app.ui.theme

import androidx.compose.ui.unit.dp

object Dimens {
    /** Space above and below a section header in a list. */
    val sectionHeaderTop = 12.dp
    val sectionHeaderBottom = 4.dp
}
