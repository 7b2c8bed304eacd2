/*
 * Dispatches one untyped callback value by kind. Kind 0 calls renameSession with a null name. Kind
 * 1 sends a local install-and-start broadcast for the OpenCode provider. Kind 2 and every other
 * kind save a connection form, and they differ only in the boolean flag. Each branch casts the
 * value to the type it needs, so the caller must pass the type that matches kind.
 */
package app.ui2

import app.adb.discovery.ChatMessageState
import app.adb.discovery.WorkspaceViewModel
import app.providers.ProviderKind
import app.runtime.LocalBroadcast
import com.dalvaro.andcode.runtime.local.LocalRuntimeService

internal class DrawerActionHandler(
    private val controller: WorkspaceViewModel,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?): Unit {
        when (kind) {
            0 -> {
                val sessionId = value as String
                // The safe call makes this a no-op when sessionHandler is null.
                controller.sessionHandler?.renameSession(sessionId, null)
                return Unit
            }

            1 -> {
                val startRequested = value as Boolean
                val providers = setOf(ProviderKind.OPEN_CODE)
                val runtime = controller.runtime
                @Suppress("UNUSED_VARIABLE") val notificationId = LocalRuntimeService.NOTIFICATION_ID
                // The broadcast carries the runtime's context, the action string, the provider set
                // and the start flag.
                LocalBroadcast.send(
                    runtime.context,
                    "com.example.andcode.local.INSTALL_AND_START",
                    providers,
                    startRequested,
                )
                return Unit
            }

            2 -> {
                val form = value as ChatMessageState
                controller.saveConnection(form, true)
                return Unit
            }

            else -> {
                val form = value as ChatMessageState
                // This is the same save as kind 2, but with false in place of true.
                controller.saveConnection(form, false)
                return Unit
            }
        }
    }
}
