/*
 * Codex's stored sessions as SessionMessagesLoader reads them: a session's messages come from its
 * thread in the Codex app server (CodexInstaller.messages).
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodeMessage

val CodexInstaller.sessionStore: CodexSessionStore get() = CodexSessionStore(this)

class CodexSessionStore(private val installer: CodexInstaller) {
    fun load(sessionId: String): List<OpenCodeMessage> = installer.messages(sessionId)
}
