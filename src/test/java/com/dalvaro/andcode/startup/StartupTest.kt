/*
 * The app's start runs the startup initializers from the manifest; the on-device runtime starts
 * with the app, or after boot or an update, only as AccountSection allows.
 */
package com.dalvaro.andcode.startup

import android.content.Intent
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.RuntimeLayerTest
import com.dalvaro.andcode.data.connection.ConnectionProfile
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import com.dalvaro.andcode.runtime.local.LocalRuntimeService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    /** A saved server connection, and the selection of [id], stored as the app stores them. */
    private fun select(id: String) = RuntimeLayerTest.connect(app, ConnectionProfile("server", "Server", "http://127.0.0.1:9/"), selected = id)

    private fun startedAction(): String? = shadowOf(app).nextStartedService?.action

    @Test fun appStartRunsTheInitializersWhichStartTheSelectedOnDeviceRuntime() {
        select(LocalRuntimeManager.PROFILE_ID)
        // Robolectric makes the manifest's providers on first use, not when the process starts.
        app.contentResolver.acquireContentProviderClient("com.dalvaro.andcode.androidx-startup")!!.close()
        val initializer = AppInitializer.getInstance(app)
        assertTrue(initializer.isEagerlyInitialized(CatalogReconcileInitializer::class.java))
        assertTrue(initializer.isEagerlyInitialized(RuntimeAutoStartInitializer::class.java))
        // startRuntime runs on an IO coroutine.
        val action = (1..100).firstNotNullOfOrNull { startedAction() ?: null.also { Thread.sleep(50) } }
        assertEquals(LocalRuntimeService.ACTION_INSTALL_AND_START, action)
    }

    @Test fun onDeviceRuntimeDoesNotStartWithTheAppWhileAServerIsSelected() = runBlocking<Unit> {
        select("server")
        val handle = Ref.ObjectRef<Job>()
        startRuntime(app, CoroutineScope(Dispatchers.IO), handle)
        assertNull(handle.element)
    }

    @Test fun afterBootTheOnDeviceRuntimeStartsOnlyWithIdleStopOff() {
        select(LocalRuntimeManager.PROFILE_ID)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(startedAction())
        app.settingsRepository.setLocalRuntimeIdleStopEnabled(false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LocalRuntimeService.ACTION_INSTALL_AND_START, startedAction())
    }
}
