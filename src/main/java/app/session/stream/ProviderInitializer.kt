/*
 * Runs one action chosen by kind: kinds 0 and 1 produce the same value from the container, and any
 * other kind starts the LocalRuntimeController obtained through container.a and returns Unit.
 */
package app.session.stream

import app.runtime.LocalRuntimeController

class ProviderInitializer(
	private val container: V4.a_2,
	private val kind: Int,
) : () -> Any? {
	override fun invoke(): Any? = when (kind) {
		0 -> P4.c_2.I(O3.a_2.e(container))
		1 -> P4.c_2.I(O3.a_2.e(container))
		else -> {
			(container.a(null, null, LocalRuntimeController::class) as LocalRuntimeController).start()
			Unit
		}
	}
}
