/*
 * How text is coloured: a solid colour, or a brush with its alpha (then the colour is unspecified).
 */
package drawing.style

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

interface StyleProperties {
	val color: Color
	val brush: Brush?
	val alpha: Float
}
