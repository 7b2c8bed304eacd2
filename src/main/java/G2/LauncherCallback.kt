/*
 * The settings page's notifications switch (kind 15): turning it on asks for the permission to post
 * notifications through the launcher (the root keeps the answer in the state; before Android 13
 * there is nothing to ask and the state is set at once); turning it off clears the state.
 */
package G2

import android.Manifest
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

class LauncherCallback(
    private val launcher: ActivityResultLauncher<String>,
    private val kind: Int,
    private val state: MutableState<Boolean>,
) : (Any?) -> Any? {
    override fun invoke(enabled: Any?): Any? {
        if (enabled as Boolean) {
            if (Build.VERSION.SDK_INT >= 33) launcher.launch(Manifest.permission.POST_NOTIFICATIONS) else state.value = true
        } else {
            state.value = false
        }
        return Unit
    }
}
