/*
 * Supplies the stored context whenever a definition resolves, ignoring scope and parameters. Kind
 * 0 returns it cast to Application.
 */
package app.di

import android.app.Application
import android.content.Context
import app.functional.Callback2
import app.koin.core.ParametersHolder
import app.koin.core.Scope

class ContextProvider(val context: Context, val kind: Int) : Callback2<Scope, ParametersHolder, Any> {
  override fun invoke(scope: Scope, holder: ParametersHolder): Any =
    when (kind) {
      0 -> context as Application
      else -> context
    }
}
