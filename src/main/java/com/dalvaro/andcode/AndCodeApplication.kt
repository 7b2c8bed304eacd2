/*
 * The application object that the code casts its context to. It creates the app's services on
 * start; each part of the app adds what its files call here as it joins the build.
 */
package com.dalvaro.andcode

import android.app.Application
import app.agent.AgentController
import app.agent.AgentSettings
import app.preferences.PreferenceStore
import app.settings.AppSettingsRepository

class AndCodeApplication : Application() {
    /** The app's preferences file; the settings repository below reads and writes through it. */
    val settings: PreferenceStore by lazy { PreferenceStore(this) }

    /** The one settings repository, so every screen observes the same StateFlow. */
    @get:JvmName("settingsRepository")
    val settingsRepository: AppSettingsRepository by lazy { AppSettingsRepository(settings) }

    /**
     * The runtimes and the selected one (the AgentController DefinitionDispatcher builds; the
     * on-device runtime and the CLI backends join it when their areas do).
     */
    val runtime: AgentController by lazy { AgentController(AgentSettings(settings.prefs), null, emptyList()) }
}
