/*
 * Sets a file's permission bits through android.system.Os.chmod on its absolute path.
 */
package app.runtime

import android.system.Os
import java.io.File

internal object ChmodWithAndroidOsReference : (File, Int) -> Unit {
    override fun invoke(file: File, mode: Int) {
        Os.chmod(file.absolutePath, mode)
    }
}
