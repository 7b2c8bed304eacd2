/*
 * Supplies the stored context whenever a definition resolves, ignoring scope and parameters. Kind
 * 0 returns it cast to Application.
 */
package app.di

import android.app.Application
import android.content.Context
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ContextProvider(val context: Context, val kind: Int) : (Scope, ParametersHolder) -> Any {
  override fun invoke(scope: Scope, holder: ParametersHolder): Any =
    when (kind) {
      0 -> context as Application
      else -> context
    }
}
