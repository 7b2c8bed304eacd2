/*
 * Asks for access to the device's storage, for the folder picker (McpScreens.FolderBrowserDialog):
 * below Android 11 the read permission through the permission launcher; from Android 11 on the
 * all-files settings screen of this app through the settings launcher, or the general one when
 * that screen is missing.
 */
package app.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher

class StoragePermissionHelper(val context: Context) {
    fun requestAccess(permissionLauncher: ActivityResultLauncher<String>, settingsLauncher: ActivityResultLauncher<Intent>) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permissionLauncher.launch("android.permission.READ_EXTERNAL_STORAGE")
            return
        }
        val uri = Uri.fromParts("package", context.packageName, null)
        runCatching { settingsLauncher.launch(Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", uri)) }
            .onFailure { runCatching { settingsLauncher.launch(Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION")) } }
    }
}
