/*
 * Opens the system page behind a row of the settings page's Android section: kind 4 the
 * accessibility settings (device control runs through the app's accessibility service), kind 5
 * the page where this app may be allowed to install packages. The destination scope it is built
 * with only keys the remembered instance.
 */
package app.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.animation.AnimatedContentScope

class ModelRepository(val scope: AnimatedContentScope, private val context: Context, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        val intent = if (kind == 4) {
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        } else {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName))
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return Unit
    }
}
