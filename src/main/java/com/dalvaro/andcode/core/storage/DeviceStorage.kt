/*
 * The device's shared storage that a workspace can live on: the primary external storage (the
 * phone's own "internal storage") and one removable volume (an SD card or USB drive under /storage),
 * each only while the app can read it (all-files access).
 */
package com.dalvaro.andcode.core.storage

import android.os.Environment
import java.io.File

object DeviceStorage {
    data class Mounts(val primary: File?, val secondary: File?)

    fun mounts(): Mounts {
        val primary = Environment.getExternalStorageDirectory()?.takeIf { it.isDirectory && it.canRead() }
        // Removable volumes appear as /storage/XXXX-XXXX beside emulated/ and self/
        val secondary = File("/storage").listFiles().orEmpty()
            .firstOrNull { it.name != "emulated" && it.name != "self" && it.isDirectory && it.canRead() }
        return Mounts(primary, secondary)
    }
}
