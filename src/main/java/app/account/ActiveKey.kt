/*
 * The device key picked for a session: its secret, its name when known, and whether it was just
 * issued (a new key forces the provider entry to be rewritten).
 */
package app.account

data class ActiveKey(val session: LlmcodeSession, val apiKey: String, val keyName: String?, val isNew: Boolean)
