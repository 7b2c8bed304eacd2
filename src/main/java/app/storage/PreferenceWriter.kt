/*
 * Writes a nullable string preference: a value is stored as given, and null removes the key, so a
 * later read falls back to the reader's default.
 */
package app.storage

import android.content.SharedPreferences
import androidx.core.content.edit

object PreferenceWriter {
    @JvmStatic
    fun putNullableString(prefs: SharedPreferences, key: String, value: String?) {
        prefs.edit { if (value == null) remove(key) else putString(key, value) }
    }
}
