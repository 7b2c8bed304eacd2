/*
 * Acts as a Koin module builder and as several context-bound actions. For kind 0 it registers the
 * held context as a singleton definition built by ContextProvider. Kinds 1, 3 and 6 format a
 * nullable Long, kind 2 fills a string resource, and every other kind opens the argument as a URL.
 */
package app.di

import android.app.Application
import android.content.Context
import app.browser.UrlOpener
import app.format.ValueFormatter
import app.functional.Callback1
import app.koin.KoinHolder
import app.koin.core.BeanDefinition
import app.koin.core.DefinitionKind
import app.koin.core.TypeNames
import app.koin.dsl.Definitions
import app.koin.dsl.ModuleBuilder
import app.runtime.FormatArgs

// One callback class shared by several context-bound actions; `kind` selects which one runs.
class ContextModule(val context: Context, val kind: Int) : Callback1<Any?, Any?> {
  override fun invoke(arg: Any?): Any? {
    when (kind) {
      0 -> {
        val module = arg as ModuleBuilder
        val qualifier = KoinHolder.defaultQualifier
        val createdAtStart = module.createdAtStart
        // An Application is registered under the Application type through provider kind 0 and also
        // bound to Context. Any other context is registered only under Context through provider
        // kind 1.
        if (context is Application) {
          val definition = BeanDefinition(qualifier, Application::class, ContextProvider(context, 0), DefinitionKind.Singleton)
          val factory = Definitions.registerSingle(definition, module)
          // The factory is added to the module's definitions list only when the module's
          // createdAtStart flag is set.
          if (createdAtStart) module.definitions.add(factory)
          // Also expose the Application singleton under the Context type.
          val boundType = Context::class
          definition.secondaryTypes = definition.secondaryTypes + boundType
          // The key is the full name of Context, then "::", then the qualifier, so Context lookups
          // reach this same factory.
          module.mappings["${TypeNames.fullName(boundType)}::$qualifier"] = factory
        } else {
          val factory = Definitions.registerSingle(
            BeanDefinition(qualifier, Context::class, ContextProvider(context, 1), DefinitionKind.Singleton),
            module,
          )
          if (createdAtStart) module.definitions.add(factory)
        }
        return Unit
      }
      // The cast is to Long?, so a null argument is passed on to the formatter.
      1, 3, 6 -> return ValueFormatter.format(context, arg as Long?)
      2 -> {
        val args = arg as FormatArgs
        // The two FormatArgs fields fill the resource's format arguments in order.
        return context.getString(2131755608, args.primary, args.secondary)
      }
      else -> {
        // The argument must be a String, or the cast throws before anything is opened.
        UrlOpener.open(context, arg as String)
        return Unit
      }
    }
  }
}
