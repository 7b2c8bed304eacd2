/*
 * Changes applied to a terminal buffer: kind 20 clears the scrollback, keeping the line the cursor
 * is on; kind 21 empties the buffer for a new session (modes and the saved cursor included).
 */
package util

import app.adb.discovery.TerminalBuffer

class TerminalUpdate(private val kind: Int) : (TerminalBuffer) -> Unit {
    override fun invoke(buffer: TerminalBuffer) {
        val kept = if (kind == 20) buffer.lines[buffer.cursorRow] else StringBuilder()
        buffer.lines.clear()
        buffer.lines.add(kept)
        buffer.cursorRow = 0
        buffer.savedCursorRow = 0
        if (kind != 20) {
            buffer.cursorColumn = 0
            buffer.savedCursorColumn = 0
            buffer.wrapPending = false
            buffer.bracketedPaste = false
        }
        buffer.scrollOffset = 0
        buffer.selection = null
        buffer.version += 1L
    }
}
