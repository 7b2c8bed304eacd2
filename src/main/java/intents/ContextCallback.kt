/* Code 8: opens a link the page shows (an MCP server's sign-in page) in the browser. */
package intents

import android.content.Context
import android.content.Intent
import android.net.Uri

class ContextCallback(private val context: Context, private val code: Int) : (String) -> Unit {
    override fun invoke(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
