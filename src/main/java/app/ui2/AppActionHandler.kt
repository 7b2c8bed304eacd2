/*
 * Builds callback lambdas for prompt failures, session opening and browser page updates. Each one
 * captures the app, the scope and the UI state, so callers can pass down plain functions.
 * Snackbars are shown inside launched coroutines because showSnackbar suspends.
 */
package app.ui2

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.browser.UrlHistory
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All three arguments are ignored; every failure clears the session's transient status and shows
 * the same generic message.
 */
fun promptFailureHandler(
    app: AndCodeApplication,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
): (String, OutgoingPrompt, Throwable) -> Unit = { _, _, _ ->
    app.chatSession.clearTransientStatus()
    scope.launch {
        snackbarHostState.showSnackbar(context.getString(R.string.prompt_send_failed))
    }
}

fun sessionOpenHandler(
    scope: CoroutineScope,
    app: AndCodeApplication,
    snackbarHostState: SnackbarHostState,
    context: Context,
): (String, String?, String) -> Unit = { sessionId, directory, title ->
    scope.launch {
        // If opening fails, the exception's message is shown, or an empty snackbar when that
        // message is null.
        app.chatSession.openSession(context, sessionId, directory, title)
            .onFailure { snackbarHostState.showSnackbar(it.message.orEmpty()) }
    }
}

/**
 * One page event updates the URL, the history and both navigation flags together, so they never
 * describe different pages.
 */
fun pageStateHandler(
    currentUrl: MutableState<String>,
    urlHistory: UrlHistory,
    canGoBack: MutableState<Boolean>,
    canGoForward: MutableState<Boolean>,
): (String, Boolean, Boolean) -> Unit = { url, back, forward ->
    currentUrl.value = url
    urlHistory.record(url)
    canGoBack.value = back
    canGoForward.value = forward
}
