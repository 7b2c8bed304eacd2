/*
 * The launcher activity. It shows the app's root UI (app.ui2.AppRoot: the drawer over the app's
 * screen with its routes).
 */
package com.dalvaro.andcode

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import app.ui2.AppRoot
import com.dalvaro.andcode.feature.wakeword.WakeWordService

class MainActivity : ComponentActivity() {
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
