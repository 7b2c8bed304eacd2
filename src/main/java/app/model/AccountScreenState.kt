/*
 * The state the settings page's Android rows share (SettingsPageContent): how many times the app
 * came back to the front while they were shown. Each return makes the rows read the system's
 * answers again (accessibility service, app installs, all-files access), which the user may have
 * changed in the system settings those rows open.
 */
package app.model

import androidx.compose.runtime.mutableIntStateOf

class AccountScreenState {
    val resumes = mutableIntStateOf(0)
}
