/*
 * A bound reference to one of the app settings repository's setters, as the settings page hands
 * them to its switches, sliders and choices: the reference metadata (name and JVM signature) goes
 * to the function-reference superclass, and kind picks the setter that invoke calls with the new
 * value. The page also builds it from the repository and a choice code alone (the name
 * Callback1Adapter): 0 reasoning expanded, 1 send behaviour, 2 enter sends, 3 theme, 4 text size,
 * 5 code text size, 6 code colours, 7 tool call detail, 8 language (then the activity is recreated
 * in the new language).
 */
package app.runtime.actions

import android.app.Activity
import android.content.Context
import app.settings.AppSettingsRepository
import kotlin.jvm.internal.FunctionReferenceImpl

/** The settings page's choice setters under the name it gives them. */
typealias Callback1Adapter = SettingsSetterReference

class SettingsSetterReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<Any?, Any?> {
    private var context: Context? = null

    constructor(editor: AppSettingsRepository, code: Int, context: Context? = null) : this(
        1, editor, AppSettingsRepository::class.java, CHOICES[code].first, CHOICES[code].first + CHOICES[code].second, 0, 10 + code,
    ) {
        this.context = context
    }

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
            9 -> repo.setAnalyticsEnabled(p1 as Boolean)
            10 -> repo.setAutoExpandReasoning(p1 as Boolean)
            11 -> repo.setSendBehavior(p1 as String)
            12 -> repo.setEnterToSend(p1 as Boolean)
            13 -> repo.setTheme(p1 as String)
            14 -> repo.setUiFontSize(p1 as Int)
            15 -> repo.setCodeFontSize(p1 as Int)
            16 -> repo.setSyntaxTheme(p1 as String)
            17 -> repo.setToolCallDetailLevel(p1 as String)
            18 -> {
                repo.setLanguage(p1 as String)
                (context as? Activity)?.recreate()
            }
            else -> repo.setAutoArchiveMaxSessionsEnabled(p1 as Boolean)
        }
        return Unit
    }

    private companion object {
        val CHOICES = listOf(
            "setAutoExpandReasoning" to "(Z)V", "setSendBehavior" to "(Ljava/lang/String;)V", "setEnterToSend" to "(Z)V",
            "setTheme" to "(Ljava/lang/String;)V", "setUiFontSize" to "(I)V", "setCodeFontSize" to "(I)V",
            "setSyntaxTheme" to "(Ljava/lang/String;)V", "setToolCallDetailLevel" to "(Ljava/lang/String;)V",
            "setLanguage" to "(Ljava/lang/String;)V",
        )
    }
}
