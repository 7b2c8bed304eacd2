/*
 * The spacing SpeechContentLambda's rows name under theme.Dimens: the app's list spacing.
 */
package theme

import androidx.compose.ui.unit.dp

object Dimens {
    /** Between an icon and its text. */
    val iconSpacing = 8.dp
    /** Above a row set apart from the one before. */
    val topPadding = app.ui.theme.Dimens.sectionHeaderTop
}
