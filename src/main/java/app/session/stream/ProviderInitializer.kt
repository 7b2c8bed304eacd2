/*
 * Runs one action chosen by kind: kinds 0 and 1 produce the same value from the container, and any
 * other kind starts the LocalRuntimeController obtained through container.get and returns Unit.
 * The value of kinds 0 and 1 (a Boolean from the context, which PullRequestStatusCache takes as
 * backoffEnabled) is read here as the system's battery saver.
 */
package app.session.stream

import android.content.Context
import android.os.PowerManager
import app.runtime.LocalRuntimeController
import org.koin.android.ext.koin.androidContext
import org.koin.core.scope.Scope

class ProviderInitializer(
	private val container: Scope,
	private val kind: Int,
) : () -> Any? {
	override fun invoke(): Any? = when (kind) {
		0 -> powerSaving(container.androidContext())
		1 -> powerSaving(container.androidContext())
		else -> {
			container.get<LocalRuntimeController>().start()
			Unit
		}
	}
}

private fun powerSaving(context: Context): Boolean =
	(context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
