/*
 * Applies a new column and row count to a terminal buffer, and can be passed anywhere a function
 * taking the buffer is expected. The repository's size is written on every valid call. The buffer
 * changes only when the size differs. It then loses trailing empty lines on shrink, gets its
 * cursors clamped, has scrolling and selection reset, and has its version bumped.
 */
package app.adb.discovery

internal class TerminalResizeHandler(
    val repository: Repository,
    val columns: Int,
    val rows: Int
) : (TerminalBuffer) -> Unit {
    override fun invoke(buffer: TerminalBuffer) {
        require(columns > 0) { "columns must be positive" }
        require(rows > 0) { "rows must be positive" }
        repository.columns = columns
        repository.rows = rows
        if (columns != buffer.columns || rows != buffer.rows) {
            // A wrap held at the right edge moves on once the screen gets wider
            if (buffer.wrapPending && columns > buffer.columns) {
                buffer.cursorColumn++
                buffer.wrapPending = false
            }
            val oldRows = buffer.rows
            if (rows < oldRows) {
                // Drop empty trailing lines, but keep a full screen and the cursor line
                for (remaining in oldRows - rows downTo 1) {
                    val lines = buffer.lines
                    // Stops at a non-empty last line, at a full screen, or at the cursor row. For
                    // example, shrinking 24 to 20 rows with 30 lines and the cursor on row 25
                    // removes at most four empty lines, leaving 26.
                    if (lines.size <= rows || lines.size <= buffer.cursorRow + 1 || lines.last().length != 0) {
                        break
                    }
                    lines.removeLast()
                }
            }
            buffer.columns = columns
            buffer.rows = rows
            val lastColumn = columns - 1
            // The cursor is clamped to the last valid column, so column 95 becomes 79 at width 80.
            buffer.cursorColumn = buffer.cursorColumn.coerceAtMost(lastColumn)
            buffer.savedCursorColumn = buffer.savedCursorColumn.coerceAtMost(lastColumn)
            buffer.scrollOffset = 0
            buffer.selection = null
            // The version rises exactly once for each resize that changed the size.
            buffer.version += 1L
        }
    }
}
