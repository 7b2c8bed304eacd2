/*
 * Pieces ComposableRenderer's kinds 19 and 21 take from this package: the refresh button's
 * content and a GitHub issue or pull request attached to a prompt.
 */
package app.adb.discovery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvaro.andcode.R

/** A GitHub issue or pull request attached to a prompt (kind 21). */
data class GitHubReference(val type: String, val number: Int, val title: String)

/** The refresh button's content (kind 19). */
object DiscoveryLabels {
    val actionButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_ui_refresh)) }
}
