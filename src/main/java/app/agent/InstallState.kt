/*
 * Where the installation of a CLI agent stands.
 */
package app.agent

sealed interface InstallState {
    object Unknown : InstallState
    object Installing : InstallState
    data class Installed(val version: String) : InstallState
    data class Failed(val message: String) : InstallState
}
