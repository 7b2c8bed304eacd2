/*
 * The application object that the code casts its context to. It creates the app's services on
 * start; each part of the app adds what its files call here as it joins the build.
 */
package com.dalvaro.andcode

import android.app.Application
import android.net.nsd.NsdManager
import app.agent.AgentController
import app.agent.AgentSettings
import app.permission.PermissionNotifier
import app.bridge.WirelessAdbConnector
import app.runtime.AdbClient
import app.preferences.PreferenceStore
import app.settings.AppSettingsRepository

class AndCodeApplication : Application() {
    /** The app's preferences file; the settings repository below reads and writes through it. */
    val settings: PreferenceStore by lazy { PreferenceStore(this) }

    /** The one settings repository, so every screen observes the same StateFlow. */
    @get:JvmName("settingsRepository")
    val settingsRepository: AppSettingsRepository by lazy { AppSettingsRepository(settings) }

    /**
     * This device's Wireless debugging through adb (pair, connect, disconnect, discovery); its state
     * is the Android-control state. adb runs in the system shell, the folder that the setting
     * `adb_path` names first on PATH.
     */
    private val adbClient: AdbClient by lazy {
        AdbClient(AdbClient.SystemShell({ settings.prefs.getString("adb_path", null) }), AdbClient.PortStore(settings.prefs),
            AdbClient.Messages(this)) { getSystemService(NsdManager::class.java) }
    }

    fun androidControl(): AdbClient = adbClient

    /** Device automation of the Android-control bridge: adb on [androidControl]'s connection, accessibility. */
    val wirelessAdbConnector: WirelessAdbConnector by lazy {
        WirelessAdbConnector(this, { adbClient.state.value }, { ms, command -> adbClient.commandRunner.run(ms / 1000, command) },
            { Thread.sleep(it) })
    }

    /** The runtimes and the selected one (saved connections; other runtimes join as they land). */
    private val agentController: AgentController by lazy { AgentController(AgentSettings(settings.prefs), null, emptyList()) }

    fun runtimeRegistry(): AgentController = agentController

    /** The agent notifications: permission requests, questions, finished and stalled sessions. */
    val agentEventNotifier: PermissionNotifier by lazy { PermissionNotifier(this) }

    fun sessionNotifier(): PermissionNotifier = agentEventNotifier

    fun permissionTracker(): PermissionNotifier = agentEventNotifier
}
