/*
 * Computes one application-wide value on demand, chosen by [caseIndex], and reads the
 * AndCodeApplication's services, preferences and system managers on every call instead of caching.
 * Results include storage roots, system services, the device's IPv4 address, preference fields,
 * exit-reason diagnostics and newly built controllers, so each caller must cast the Any? result to
 * the type its index produces. Unlisted indices fall through to the final branch, which builds a
 * fresh StalledSessionWatchdog on every call.
 */
package app.actions

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.nsd.NsdManager
import android.os.Build
import android.os.Environment
import callbacks.ApplicationCallback
import com.dalvaro.andcode.AndCodeApplication
import diagnostics.AppExitReason
import language.AppLanguages
import network.NetworkSelector
import projectactions.ProjectActionsController
import storage.StorageRoots
import watchdog.StalledSessionWatchdog
import java.io.File
import java.net.Inet4Address

/**
 * Supplies application-level dependency values, [caseIndex] selecting which one.
 */
class AppValueSupplier(val application: AndCodeApplication, val caseIndex: Int) :
    () -> Any? {
    override fun invoke(): Any? {
        val application = application
        return when (caseIndex) {
            0 -> {
                val storageAccess = application.deviceStorageAccess
                // From Android 11 (R), all-files access gates storage; older versions check the
                // read permission, where 0 is PackageManager.PERMISSION_GRANTED.
                val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Environment.isExternalStorageManager()
                } else {
                    storageAccess.context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == 0
                }
                if (!granted) {
                    StorageRoots.UNAVAILABLE
                } else {
                    // Each root is kept only if it is an existing directory, and a lookup that
                    // throws becomes null, so StorageRoots may hold one path, both or neither.
                    val externalRoot = runCatching { Environment.getExternalStorageDirectory() }
                        .getOrNull()
                        ?.takeIf { it.isDirectory }
                    val storageRoot = File("/storage").takeIf { it.isDirectory }
                    StorageRoots(externalRoot, storageRoot)
                }
            }

            1 -> application.getSystemService(Context.NSD_SERVICE) as? NsdManager

            2 -> {
                val manager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                if (manager != null) {
                    // Selector 0 keeps the networks to look at, selector 1 reads their link properties.
                    @Suppress("UNCHECKED_CAST")
                    val isUsable = NetworkSelector(manager, 0) as (Network) -> Boolean
                    @Suppress("UNCHECKED_CAST")
                    val linkPropertiesOf = NetworkSelector(manager, 1) as (Network) -> LinkProperties?
                    manager.allNetworks
                        .asSequence()
                        .filter(isUsable)
                        .mapNotNull(linkPropertiesOf)
                        .flatMap { properties -> properties.linkAddresses.asSequence() }
                        .map { it.address }
                        .filterIsInstance<Inet4Address>()
                        .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress && !it.isAnyLocalAddress }
                        ?.hostAddress
                } else {
                    null
                }
            }

            // True only when the local runtime reports a connection, the user has not stopped it
            // and the active server's id is "local-android"; a missing stop flag counts as not
            // stopped.
            3 ->
                application.localRuntime.connection.value &&
                    !application.settings
                        .prefs
                        .getBoolean("local_runtime_stopped_by_user", false) &&
                    application.servers.activeServer.value?.id == "local-android"

            4 -> {
                // Runs for its side effect and returns Unit so that every branch still yields a
                // value.
                application.logFlusher.installPermanent()
                Unit
            }

            5 -> application.servers.serverConnections.value

            // Reduces the app language to two values: an English locale gives "en" and every other
            // locale gives "ru".
            6 ->
                if (AppLanguages.localeFor(application.settingsRepository.settings.value.language).language != "en") {
                    "ru"
                } else {
                    "en"
                }

            7,
            8,
            17,
            18,
            19,
            21,
            23,
            24,
            25,
            -> application.settings.defaultSlashCommandName

            9 -> application.sessionController.notificationPermission.value.value

            // Exit reasons exist only from Android 11 (R); an older version, a missing
            // ActivityManager, a thrown error or no matching record all give null.
            10 ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    application.getSystemService(ActivityManager::class.java)
                        ?.let { activityManager ->
                            runCatching {
                                // A pid of 0 and a maxNum of 0 ask for all retained records for
                                // the package, newest first, so the first record whose process
                                // name equals the package name is the main process's latest exit.
                                activityManager
                                    .getHistoricalProcessExitReasons(application.packageName, 0, 0)
                                    .firstOrNull { it.processName == application.packageName }
                                    ?.let { info ->
                                        when (info.reason) {
                                            // Several system reasons fall into one category; for
                                            // example, REASON_FREEZER becomes KILLED_BY_SYSTEM
                                            // while REASON_ANR stays separate as NOT_RESPONDING,
                                            // and any reason not listed becomes OTHER.
                                            ApplicationExitInfo.REASON_SIGNALED,
                                            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                                            ApplicationExitInfo.REASON_DEPENDENCY_DIED,
                                            ApplicationExitInfo.REASON_FREEZER,
                                            -> AppExitReason.KILLED_BY_SYSTEM

                                            ApplicationExitInfo.REASON_LOW_MEMORY -> AppExitReason.LOW_MEMORY
                                            ApplicationExitInfo.REASON_CRASH,
                                            ApplicationExitInfo.REASON_CRASH_NATIVE,
                                            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                                            -> AppExitReason.CRASH

                                            ApplicationExitInfo.REASON_ANR -> AppExitReason.NOT_RESPONDING
                                            ApplicationExitInfo.REASON_USER_REQUESTED,
                                            ApplicationExitInfo.REASON_USER_STOPPED,
                                            -> AppExitReason.USER_STOPPED

                                            else -> AppExitReason.OTHER
                                        }
                                    }
                            }.getOrNull()
                        }
                } else {
                    null
                }

            11 -> application.projects.selectedProject.value

            12 -> application.settingsRepository.settings.value.permissionPolicy

            13,
            20,
            27,
            -> P4.c_2.I(application)

            14 -> application.settingsRepository.settings.value.evaluationCacheMaxEntries

            15 -> application.servers.serverConnections.value

            // The elvis operator keeps the result non-null even if getString returns null.
            16 -> application.settings.prefs.getString("agent_instructions", "") ?: ""

            22 -> application.settingsRepository.settings.value.compiledEvaluationCache

            26 -> {
                val runtimes = application.runtimes
                // Looks up the selected runtime id and gives that runtime's name, or null when no
                // runtime has that id.
                runtimes.find(runtimes.selectedRuntimeId.value)?.name
            }

            28 ->
                ProjectActionsController(
                    application.projectActionsFiles::read,
                    ApplicationCallback(application, 4),
                    application.settings,
                    AppSuspendBlock(application, null, 2),
                    application.appScope,
                )

            else ->
                StalledSessionWatchdog(
                    application.sessionStore,
                    application.sessionController,
                    application.servers,
                    application.agentEventNotifier::cancelStalled,
                )
        }
    }
}
