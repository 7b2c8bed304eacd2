/*
 * Bundles a session with its secret, an optional token and a remember flag.
 */
package app.account

class SessionCredentials(
    val session: LlmcodeSession,
    val secret: String,
    val token: String?,
    val remember: Boolean,
)
