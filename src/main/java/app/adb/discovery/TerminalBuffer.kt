/*
 * The terminal's screen and scrollback: lines of text (the cursor row counts from the first kept
 * line), the cursor and its saved column, a wrap held at the right edge, and the modes programs set.
 * write interprets what the shell prints: printable characters, CR, LF, BS, TAB, and the escape
 * sequences a shell and its line editors use (cursor moves and positions, erase in line and screen,
 * save and restore, bracketed paste on and off); colours and other modes are dropped. Every change
 * bumps version.
 */
package app.adb.discovery

class TerminalBuffer(var columns: Int, var rows: Int) {
    val lines: MutableList<StringBuilder> = mutableListOf(StringBuilder())
    var cursorRow = 0
    var cursorColumn = 0
    var savedCursorRow = 0
    var savedCursorColumn = 0
    var wrapPending = false
    var scrollOffset = 0
    var selection: IntRange? = null
    var bracketedPaste = false
    var version = 0L

    private var escape: StringBuilder? = null

    fun write(text: String) {
        for (c in text) {
            val sequence = escape
            if (sequence != null) escapeChar(sequence, c) else when (c) {
                '\u001b' -> escape = StringBuilder()
                '\r' -> { cursorColumn = 0; wrapPending = false }
                '\n' -> lineFeed()
                '\b' -> { if (cursorColumn > 0) cursorColumn--; wrapPending = false }
                '\t' -> cursorColumn = ((cursorColumn / 8 + 1) * 8).coerceAtMost(columns - 1)
                else -> if (c >= ' ') put(c)
            }
        }
        version++
    }

    /** The top row of the screen: the last [rows] lines are on it. */
    private fun top(): Int = (lines.size - rows).coerceAtLeast(0)

    private fun put(c: Char) {
        if (wrapPending) { cursorColumn = 0; lineFeed(); wrapPending = false }
        val line = lines[cursorRow]
        while (line.length < cursorColumn) line.append(' ')
        if (cursorColumn < line.length) line.setCharAt(cursorColumn, c) else line.append(c)
        if (cursorColumn == columns - 1) wrapPending = true else cursorColumn++
    }

    private fun lineFeed() {
        cursorRow++
        while (lines.size <= cursorRow) lines.add(StringBuilder())
        // Scrollback keeps the last MAX_LINES lines.
        while (lines.size > MAX_LINES) { lines.removeAt(0); cursorRow--; savedCursorRow-- }
    }

    private fun escapeChar(sequence: StringBuilder, c: Char) {
        when {
            sequence.isEmpty() -> when (c) {
                '[', ']' -> { sequence.append(c); return }
                '7' -> { savedCursorRow = cursorRow; savedCursorColumn = cursorColumn }
                '8' -> { cursorRow = savedCursorRow.coerceIn(0, lines.size - 1); cursorColumn = savedCursorColumn }
            }
            // OSC (window titles) ends with BEL or ESC \
            sequence[0] == ']' -> if (c != '\u0007' && c != '\\') { sequence.append(c); return }
            c.code !in 0x40..0x7e -> { sequence.append(c); return }
            else -> csi(sequence.substring(1), c)
        }
        escape = null
    }

    private fun csi(parameters: String, command: Char) {
        val private = parameters.startsWith("?")
        val numbers = parameters.removePrefix("?").split(';').map { it.toIntOrNull() }
        val n = (numbers.firstOrNull() ?: 0).coerceAtLeast(1)
        wrapPending = false
        when (command) {
            'A' -> cursorRow = (cursorRow - n).coerceAtLeast(top())
            'B' -> cursorRow = (cursorRow + n).coerceAtMost(lines.size - 1)
            'C' -> cursorColumn = (cursorColumn + n).coerceAtMost(columns - 1)
            'D' -> cursorColumn = (cursorColumn - n).coerceAtLeast(0)
            'G' -> cursorColumn = (n - 1).coerceIn(0, columns - 1)
            'H', 'f' -> {
                cursorRow = top() + ((numbers.getOrNull(0) ?: 1).coerceAtLeast(1) - 1)
                while (lines.size <= cursorRow) lines.add(StringBuilder())
                cursorColumn = ((numbers.getOrNull(1) ?: 1).coerceAtLeast(1) - 1).coerceAtMost(columns - 1)
            }
            'K' -> {
                val line = lines[cursorRow]
                when (numbers.firstOrNull() ?: 0) {
                    0 -> if (cursorColumn < line.length) line.setLength(cursorColumn)
                    1 -> for (i in 0..minOf(cursorColumn, line.length - 1)) line.setCharAt(i, ' ')
                    else -> line.setLength(0)
                }
            }
            'J' -> when (numbers.firstOrNull() ?: 0) {
                0 -> { lines[cursorRow].let { if (cursorColumn < it.length) it.setLength(cursorColumn) }; for (i in cursorRow + 1 until lines.size) lines[i].setLength(0) }
                else -> { for (i in top() until lines.size) lines[i].setLength(0); cursorRow = top(); cursorColumn = 0 }
            }
            'h', 'l' -> if (private && 2004 in numbers) bracketedPaste = command == 'h'
        }
    }

    companion object {
        const val MAX_LINES = 2000
    }
}

/** One line of the terminal as the screen shows it. */
data class TerminalLine(val text: String)

enum class TerminalStatus { STARTING, RUNNING, EXITED, FAILED }

/** Why a terminal could not start: no Linux environment installed, or its shell did not start. */
enum class TerminalFailure { RUNTIME_MISSING, START_FAILED }
