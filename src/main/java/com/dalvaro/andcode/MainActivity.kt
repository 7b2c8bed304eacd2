/*
 * The launcher activity. It shows the app's root UI (app.ui2.AppRoot: the drawer over the app's
 * screen with its routes), in the app language the settings hold.
 */
package com.dalvaro.andcode

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import app.ui2.AppRoot
import com.dalvaro.andcode.feature.wakeword.WakeWordService
import java.util.Locale

class MainActivity : ComponentActivity() {
    /** The app language picked in the settings ("system": the device's) applies to the activity. */
    override fun attachBaseContext(base: Context) {
        val language = (base.applicationContext as AndCodeApplication).settingsRepository.settings.value.language
        if (language == "system") return super.attachBaseContext(base)
        val configuration = Configuration(base.resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) }
        super.attachBaseContext(base.createConfigurationContext(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WakeWordService.startIfEnabled(application as AndCodeApplication)
        setContent {
            MaterialTheme {
                AppRoot(application as AndCodeApplication)
            }
        }
    }
}
