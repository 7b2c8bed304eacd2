/*
 * Where the on-device runtime stands, as the diagnostics report states it: nothing installed,
 * installing or starting (pending), stopped (info), running (ok, with its port), or failed.
 */
package app.status

sealed interface ReportState {
    data object Missing : ReportState
    data object Pending : ReportState
    data class Info(val message: String, val code: Int?) : ReportState
    data class Ok(val message: String, val code: Int?) : ReportState
    data class Warn(val message: String) : ReportState
    data class Error(val message: String, val code: Int?) : ReportState
}
