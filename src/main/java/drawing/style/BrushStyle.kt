/*
 * Style properties whose brush is the wrapped value and whose color is fixed.
 */
package drawing.style

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush

public data class BrushStyle(
	val value: ShaderBrush,
	override val alpha: Float,
) : StyleProperties {
	override val color: Color
		get() = Color.Unspecified

	override val brush: Brush
		get() = value
}
