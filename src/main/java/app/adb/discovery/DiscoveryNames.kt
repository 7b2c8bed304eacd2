/*
 * Names of the discovery screens that MultiAction's callbacks take: the screen's state (a refresh,
 * which ComposableRenderer's refresh button calls, and whether it is closing), the event posted
 * when the screen is left, a GitHub reference picked as an attachment, and the DNS-SD listener of
 * the Wireless debugging discovery.
 */
package app.adb.discovery

interface DiscoveryState {
    val isClosing: Boolean

    fun refresh()
}

enum class ScreenEvent { LEAVE_SCREEN }

typealias NsdDiscoveryListener = runtime.PairingDiscoveryListener
