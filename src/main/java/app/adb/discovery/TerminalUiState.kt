/*
 * Immutable terminal snapshot for the UI: lines, cursor, status, exit or failure details, input
 * and servers.
 */
package app.adb.discovery

internal data class TerminalUiState(
    val lines: List<TerminalLine>,
    val cursorRow: Int,
    val cursorColumn: Int,
    val status: TerminalStatus,
    val exitCode: Int?,
    val failure: TerminalFailure?,
    val failureDetail: String?,
    val currentInput: String,
    val servers: List<String>
)
