/*
 * The outcome of an environment (tool install) check that showResultMessage renders as a card, and
 * how waiting on an outside process ended (waitForProcess).
 */
package app.checks

sealed interface Environment2 {
    data class Ready(val version: String) : Environment2
    data class Installed(val name: String, val version: String) : Environment2
    data class Mismatch(val name: String, val expected: String, val actual: String) : Environment2
    data class Outdated(val name: String, val version: String) : Environment2
    data class Incompatible(val name: String, val expected: String, val actual: String) : Environment2
    /** The command that failed and its raw output. */
    data class Failed(val command: String, val output: String) : Environment2
}

/** The process finished, the 90-minute cap was reached, or its progress stalled for 10 minutes. */
enum class TransferStatus { FINISHED, CAP_REACHED, STALLED }
