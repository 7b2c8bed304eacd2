/*
 * A bound reference to one of the app settings repository's setters, as the settings page hands
 * them to its switches and sliders: the reference metadata (name and JVM signature) goes to the
 * function-reference superclass, and kind picks the setter that invoke calls with the new value.
 */
package app.runtime.actions

import app.settings.AppSettingsRepository
import kotlin.jvm.internal.FunctionReferenceImpl

class SettingsSetterReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        val repo = receiver as AppSettingsRepository
        when (kind) {
            0 -> repo.setAutoArchiveMaxSessions(p1 as Int)
            1 -> repo.setLocalRuntimeIdleStopEnabled(p1 as Boolean)
            2 -> repo.setGuestBrowserAgentControlEnabled(p1 as Boolean)
            3 -> repo.setAndroidDeviceControlEnabled(p1 as Boolean)
            4 -> repo.setAndroidApkInstallEnabled(p1 as Boolean)
            5 -> repo.setHapticsEnabled(p1 as Boolean)
            6 -> repo.setAutoArchiveStaleEnabled(p1 as Boolean)
            7 -> repo.setAutoArchiveStaleDays(p1 as Int)
            else -> repo.setAutoArchiveMaxSessionsEnabled(p1 as Boolean)
        }
        return Unit
    }
}
