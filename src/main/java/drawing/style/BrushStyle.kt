/*
 * Style properties whose brush is the wrapped value and whose color is fixed.
 */
package drawing.style

import l0.o_2
import l0.p_2
import l0.t_2

public data class BrushStyle(
	val value: p_2,
	override val alpha: Float,
) : StyleProperties {
	override val color: t_2
		get() = t_2.g

	override val brush: o_2
		get() = value
}
