/*
 * The accessibility service of Android device control. While the user has it enabled (Android
 * Settings -> Accessibility) it is reachable through [instance] (WirelessAdbConnector), captures the
 * active window's node tree as UiNodeSnapshot for UiTreeSerializer, and polls the Android-control
 * bridge's pending requests (TimedPollCoroutine) until it is destroyed.
 */
package com.dalvaro.andcode.feature.androidcontrol

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.actions.TimedPollCoroutine
import app.bridge.AndroidBridgeHandler
import app.bridge.UiNodeSnapshot
import com.dalvaro.andcode.AndCodeApplication
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AndCodeAccessibilityService : AccessibilityService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    public override fun onServiceConnected() {
        instance.set(this)
        val app = application as AndCodeApplication
        val bridge = AndroidBridgeHandler(
            app.wirelessAdbConnector,
            File(filesDir, "runtime/workspace/.android-control"),
            { app.settingsRepository.settings.value.androidDeviceControlEnabled },
        )
        scope.launch { TimedPollCoroutine(bridge, Dispatchers.IO)() }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onDestroy() {
        instance.compareAndSet(this, null)
        scope.cancel()
        super.onDestroy()
    }

    /** The active window's node tree, or null when no window is active. Main thread only. */
    fun snapshotActiveWindow(): UiNodeSnapshot? = rootInActiveWindow?.let(::snapshot)

    private fun snapshot(node: AccessibilityNodeInfo): UiNodeSnapshot {
        val bounds = Rect().also(node::getBoundsInScreen)
        return UiNodeSnapshot(
            node.className?.toString(),
            node.packageName?.toString(),
            node.text?.toString(),
            node.contentDescription?.toString(),
            node.viewIdResourceName,
            bounds.left,
            bounds.top,
            bounds.right,
            bounds.bottom,
            node.isClickable,
            node.isEditable,
            node.isScrollable,
            node.isChecked,
            node.isFocused,
            node.isPassword,
            (0 until node.childCount).mapNotNull { node.getChild(it) }.map(::snapshot),
        )
    }

    companion object {
        /** The connected service, or null while it is not enabled. */
        val instance = AtomicReference<AndCodeAccessibilityService?>(null)
    }
}
