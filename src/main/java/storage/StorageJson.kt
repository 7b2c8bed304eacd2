/* The Json the connection profiles are stored with in the preferences (the workspace list's). */
package storage

import app.adb.discovery.preferenceJson

object StorageJson {
    val json get() = preferenceJson
}
