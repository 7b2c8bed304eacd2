/*
 * Records the new route and, when moving from a guest-browser route back to chat while the dismiss
 * flag is set, reopens the guest page. The flag is cleared first, so each dismissal reopens the
 * page at most once. The URL may be replaced by the last one saved in the guest_browser
 * preferences.
 */
package app.ui2

import android.content.Context

import androidx.compose.runtime.MutableState

import app.chat.ui.ChatUiState
import app.chat.ui.GuestBrowserState
import app.chat.ui.GuestUrl

suspend fun restoreGuestUrlJob(
    title: String,
    context: Context,
    uiState: MutableState<String?>,
    dismiss: MutableState<Boolean>,
    chatUiState: MutableState<ChatUiState>,
    navEvents: MutableState<*>,
) {
    val previousRoute = uiState.value
    // The prefix test is case sensitive, and a null previous route counts as not being a guest
    // browser.
    val wasGuestBrowser = previousRoute != null && previousRoute.startsWith("guest-browser", false)
    // The route is stored before any check, so it is updated even when nothing reopens.
    uiState.value = title
    if (wasGuestBrowser && title == "chat") {
        if (dismiss.value) {
            dismiss.value = false
            // The page reopens only if the chat state is a GuestBrowserState holding a GuestUrl
            // page.
            val page = (chatUiState.value as? GuestBrowserState)?.page as? GuestUrl
            if (page != null) {
                val preferences = context.applicationContext
                    .getSharedPreferences("guest_browser", Context.MODE_PRIVATE)
                // A failed read yields null and falls back to the page's own URL.
                val stored = runCatching { preferences.getString("last_url", null) }.getOrNull()
                // Only a stored web address replaces the page's own one.
                val lastUrl = stored?.takeIf {
                    it.startsWith("https://", true) || it.startsWith("http://", true)
                } ?: page.url
                openGuestPage(navEvents, chatUiState, page.copy(url = lastUrl))
            }
        }
    }
}
