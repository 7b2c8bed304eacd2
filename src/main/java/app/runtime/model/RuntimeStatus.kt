/*
 * Where the on-device runtime stands, as LocalRuntimeController.state reports it: nothing installed
 * (idle), installing (with the step), starting, running on a loopback port, stopped, or failed
 * with a message.
 */
package app.runtime.model

sealed interface RuntimeStatus

data object RuntimeIdle : RuntimeStatus

data class RuntimeInstalling(val step: String) : RuntimeStatus

data object RuntimeStarting : RuntimeStatus

data class RuntimeRunning(val port: Int) : RuntimeStatus

data object RuntimeStopped : RuntimeStatus

data class RuntimeError(val message: String) : RuntimeStatus
