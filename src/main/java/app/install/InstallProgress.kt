/*
 * Receives the steps of an installation as text, for the screen that shows it.
 */
package app.install

fun interface InstallProgress {
    fun update(step: String)
}
