/*
 * Starts the app under Robolectric, its host: launches MainActivity, lets the first screen settle
 * and writes a screenshot PNG (path: first argument, default target/screen.png). Not a test; run
 * it with `mvn -q test-compile exec:exec@host`.
 */
package com.dalvaro.andcode.host

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.dalvaro.andcode.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        val out = File(System.getProperty("host.screenshot", "target/screen.png"))
        out.absoluteFile.parentFile.mkdirs()
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("host.screenshot", it) }
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
