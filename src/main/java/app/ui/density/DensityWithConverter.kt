/*
 * Implements Compose Density so that sp and dp conversions go through the supplied
 * FontScaleConverter, while density and fontScale are exposed exactly as passed in.
 */
package app.ui.density

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.fontscaling.FontScaleConverter
import androidx.compose.ui.unit.sp

/**
 * A [Density] that allows conversions using [FontScaleConverter]
 */
data class DensityWithConverter(
    override val density: Float,
    override val fontScale: Float,
    private val converter: FontScaleConverter
) : Density {
    override fun TextUnit.toDp(): Dp = when (type) {
        // Only Sp units convert here; Em or Unspecified units reach error() and throw
        // IllegalStateException.
        TextUnitType.Sp -> Dp(converter.convertSpToDp(value))
        else -> error("Only Sp can convert to Px")
    }

    override fun Dp.toSp(): TextUnit = converter.convertDpToSp(value).sp
}
