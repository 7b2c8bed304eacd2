/* An archived session with its runtime, as the rows that open it name it (SessionEntry). */
package app.opencode.actions

typealias OpenCodeChatAction = SessionEntry
