/*
 * Drives device automation over a local wireless ADB connection and through the accessibility
 * service. The address is built from the connection provider's port on localhost. runAdbCommand
 * shell-quotes that target, adds connect and get-state steps in front of the command, and hands
 * the whole line to the injected shell runner. The companion fetches the accessibility service
 * instance and runs work on the Android main thread while blocking the caller.
 */
package app.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.runtime.AdbConnectedStatus
import app.runtime.LocalRuntimeCommandResult
import com.dalvaro.andcode.feature.androidcontrol.AndCodeAccessibilityService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Device automation through the Wireless ADB connection and the accessibility service.
 * ADB commands run through the on-device shell runner.
 */
class WirelessAdbConnector(
    val context: Context,
    val adbConnectionProvider: () -> Any?,
    val shellRunner: ((timeoutMs: Long, command: String) -> LocalRuntimeCommandResult)?,
    val delayFunction: (timeMillis: Long) -> Unit,
    val clockMillis: () -> Long = System::currentTimeMillis,
    val sleeper: (millis: Long) -> Unit = { Thread.sleep(it) },
) : BridgeHost {

    // Fails with IllegalStateException unless the provider returns an AdbConnectedStatus, and only
    // its port is used.
    fun getWirelessAdbAddress(): String =
        (adbConnectionProvider() as? AdbConnectedStatus)?.let { "127.0.0.1:${it.port}" }
            ?: error("Wireless ADB is not connected. Pair and connect Wireless Debugging in LLMcode Settings first.")

    /**
     * Connects to [target] unless it already answers `get-state`, then runs [command]
     * through the shell runner.
     */
    fun runAdbCommand(timeoutMs: Long, target: String, command: String): LocalRuntimeCommandResult {
        val runner = shellRunner ?: error("ADB shell runner is unavailable")
        val quotedTarget = shellQuote(target)
        // The first connect's result is ignored. A second connect runs only if get-state then
        // fails, and the caller's command runs afterward either way.
        val wrapped = "adb connect $quotedTarget >/dev/null 2>&1; adb -s $quotedTarget get-state >/dev/null 2>&1 || adb connect $quotedTarget >/dev/null 2>&1; $command"
        return runner(timeoutMs, wrapped)
    }

    // Wraps the value in single quotes and turns each embedded quote into close, escaped quote,
    // reopen, e.g. a'b becomes 'a'\''b'.
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"

    companion object {
        val qualifiedNamePattern = Regex("""[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+""")

        fun getAccessibilityService(): AndCodeAccessibilityService =
            AndCodeAccessibilityService.instance.get()
                ?: error("LLMcode Accessibility Service is not enabled. Enable it in Android Settings -> Accessibility.")

        /** Runs [action] on the main thread and waits up to five seconds for its result. */
        fun runOnMainThread(action: () -> Any?): Any? {
            // When already on the main thread the action runs directly, because posting the action
            // and then waiting there would block the looper until the timeout.
            if (Looper.myLooper() == Looper.getMainLooper()) return action()
            val latch = CountDownLatch(1)
            val result = AtomicReference<Result<Any?>>()
            Handler(Looper.getMainLooper()).post {
                result.set(try {
                    Result.success(action())
                } catch (t: Throwable) {
                    Result.failure(t)
                })
                latch.countDown()
            }
            check(latch.await(5, TimeUnit.SECONDS)) { "timed out waiting for main thread" }
            return result.get().getOrThrow()
        }
    }

    val nextPort = AtomicInteger(41000)
}
