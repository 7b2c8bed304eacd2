/*
 * The few app theme values the settings cards use beside MaterialTheme: the medium spacing, the
 * card and badge shapes, and the app's colours (the success green of a connected status).
 */
package app.settings2

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object AppDimens {
    val spacingMedium = 12.dp
}

object AppShapes {
    val card = RoundedCornerShape(16.dp)
    val badge = RoundedCornerShape(50)
}

data class AppColors(val success: Color)

val LocalAppColors = staticCompositionLocalOf { AppColors(success = Color(0xFF2E7D32)) }
