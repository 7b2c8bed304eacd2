/* Code 19: opens the GitHub page where the device code is entered, in the browser. */
package links

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.settings2.ProviderSettingsViewModel

class LinkCallback(private val context: Context, private val code: Int, private val viewModel: ProviderSettingsViewModel) : (String) -> Unit {
    override fun invoke(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
