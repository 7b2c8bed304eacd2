/*
 * Looks up a string resource through the context and shows it in the snackbar host, suspending
 * while the snackbar is displayed.
 */
package app.ui2

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.dalvaro.andcode.R

class ShowResourceMessageJob(
    val snackbarHost: SnackbarHostState,
    val context: Context,
) {
    suspend fun run() {
        val message = context.getString(R.string.error_untrusted_model)
        snackbarHost.showSnackbar(message)
    }
}
