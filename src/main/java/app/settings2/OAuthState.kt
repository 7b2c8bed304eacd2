/*
 * Immutable snapshot of provider auth methods, an optional notice or message, and locally toggled
 * connection names.
 */
package app.settings2

internal data class OAuthState(
    val methods: Map<String, Any> = emptyMap(),
    val dialog: Nothing? = null,
    val notice: UiNotice? = null,
    val message: String? = null,
    val locallyConnected: Set<String> = emptySet(),
    val locallyDisconnected: Set<String> = emptySet(),
)
