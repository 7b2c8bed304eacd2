/*
 * What the Android-control bridge drives the device through (WirelessAdbConnector: adb on this
 * device's Wireless debugging connection and the accessibility service).
 */
package app.bridge

interface BridgeHost
