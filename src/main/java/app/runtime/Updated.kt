/*
 * An update result that names the version it moved from and to.
 */
package app.runtime

data class Updated(val fromVersion: String, val toVersion: String) : UpdateResult
