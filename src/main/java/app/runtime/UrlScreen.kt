/*
 * The guest-browser page: the page at url in a web view, with close, and while the agent may not
 * control this browser, a button that lets it.
 */
package app.runtime

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import com.dalvaro.andcode.R

/**
 * The opt-in covers TopAppBar. The page holds no state of its own: url, enabled and both callbacks
 * come from the caller, and the back arrow in the bar is the close action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UrlScreen(url: String, onClose: () -> Unit, enabled: Boolean, onOpenAction: () -> Unit) {
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(url, maxLines = 1) },
            navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.workspace_back)) } },
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The allow button is shown only while enabled is false. Once the caller passes true,
            // the button leaves the column and the web view gets the whole height.
            if (!enabled) TextButton(onClick = onOpenAction) { Text(stringResource(R.string.guest_browser_allow_agent)) }
            // factory builds the WebView once, with a plain WebViewClient, so pages open inside
            // the view. update runs on recomposition and loads url only when it is not blank and
            // differs from the view's current url. A blank url leaves the view empty, and an
            // unchanged url is not loaded again.
            AndroidView(
                factory = { context -> WebView(context).apply { webViewClient = WebViewClient() } },
                update = { view -> if (view.url != url && url.isNotBlank()) view.loadUrl(url) },
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
    }
}
