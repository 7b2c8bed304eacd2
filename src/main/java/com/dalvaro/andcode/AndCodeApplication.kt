/*
 * The application object that the code casts its context to. It creates the app's services on
 * start; each part of the app adds what its files call here as it joins the build.
 */
package com.dalvaro.andcode

import android.app.Application
import android.os.Build
import app.runtime.LocalRuntimeInstaller
import app.runtime.ShellCommandRunner
import app.session.stream.SettingsReader
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import java.io.File
import app.preferences.PreferenceStore
import app.settings.AppSettingsRepository

class AndCodeApplication : Application() {
    /** The app's preferences file; the settings repository below reads and writes through it. */
    val settings: PreferenceStore by lazy { PreferenceStore(this) }

    /** The one settings repository, so every screen observes the same StateFlow. */
    @get:JvmName("settingsRepository")
    val settingsRepository: AppSettingsRepository by lazy { AppSettingsRepository(settings) }

    /** The on-device runtime under filesDir/runtime, which LocalRuntimeService drives. */
    val localRuntime: LocalRuntimeManager by lazy {
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
        LocalRuntimeManager(this, LocalRuntimeInstaller(this, File(filesDir, "runtime"), abi, ShellCommandRunner(), SettingsReader(settings, 3)))
    }
}
