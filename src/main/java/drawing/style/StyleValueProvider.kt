/*
 * Supplies a style's alpha when kind is 0, otherwise the style itself.
 */
package drawing.style

class StyleValueProvider(
	private val source: StyleProperties,
	private val kind: Int,
) : () -> Any {
	override fun invoke(): Any = when (kind) {
		0 -> source.alpha
		else -> source
	}
}
