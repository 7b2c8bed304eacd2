/*
 * The device's shared storage as the local runtime can reach it: the primary volume (internal
 * shared storage) and a secondary one (a removable card under /storage), each null when it is not
 * mounted.
 */
package com.dalvaro.andcode.core.storage

import android.os.Environment
import java.io.File

object DeviceStorage {
    data class Mounts(val primary: File?, val secondary: File?)

    @Suppress("DEPRECATION")
    fun mounts(): Mounts {
        val primary = Environment.getExternalStorageDirectory()?.takeIf { Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED }
        val secondary = File("/storage").listFiles { f -> f.isDirectory && f.name !in setOf("emulated", "self") && f.canRead() }?.firstOrNull()
        return Mounts(primary, secondary)
    }
}
