/*
 * A task the local runtime is running, by id (the setup screen watches "development-tools-install").
 */
package app.runtime

data class RunningTask(val id: String)
