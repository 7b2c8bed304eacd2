/*
 * The trailing status of one of the settings page's Android rows (SettingsPageContent), by index:
 * 0 whether the app's accessibility service (device control) is on, 1 whether the app may install
 * packages, 2 whether it has all-files access (API 30 and up). The answers are read again each time
 * the app comes back to the front (AccountScreenState).
 */
package app.settings2

import android.os.Environment
import android.provider.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.model.AccountScreenState
import com.dalvaro.andcode.R

class SettingsItemLambda(private val state: AccountScreenState, private val index: Int) : (Composer, Int) -> Unit {
    private val draw: @Composable () -> Unit = { Status() }

    override fun invoke(composer: Composer, changed: Int) {
        (draw as ComposableLambda).invoke(composer, changed)
    }

    @Composable
    private fun Status() {
        val context = LocalContext.current
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { state.resumes.intValue++ }
        state.resumes.intValue
        val granted = when (index) {
            0 -> Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                .orEmpty().split(':').any { it.startsWith(context.packageName + "/") }
            1 -> context.packageManager.canRequestPackageInstalls()
            else -> Environment.isExternalStorageManager()
        }
        Text(
            stringResource(if (granted) R.string.settings_status_on else R.string.settings_status_off),
            style = MaterialTheme.typography.labelMedium,
            color = if (granted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
