/*
 * The bridge state after `adb connect` to this device's Wireless debugging port succeeded.
 */
package app.runtime

data class AdbConnectedStatus(val port: Int) : BridgeStatus
