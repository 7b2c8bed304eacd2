/*
 * What the drawer does to a session after its confirmation snackbar: archive it or delete it (on
 * every runtime, through launchAllProbes).
 */
package app.ui2

enum class WakeEvent { ARCHIVE, DELETE }
