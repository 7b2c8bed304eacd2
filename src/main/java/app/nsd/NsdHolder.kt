/*
 * What holds the NsdManager the Wireless debugging discovery runs on: the ADB client.
 */
package app.nsd

import android.net.nsd.NsdManager

typealias NsdHolder = app.runtime.AdbClient

val NsdHolder.manager: NsdManager? get() = nsdManagerProvider()
