/*
 * This device's own Wireless debugging, reached through the adb tool: connect to
 * 127.0.0.1:<port> (AdbConnectionCoroutine), disconnect, pair (app.common.PairingService), find the
 * connect port by DNS-SD (_adb-tls-connect._tcp, runtime.PairingDiscoveryListener), and the bridge
 * state that the settings screens and the Android-control bridge read. adb runs through
 * [commandRunner], one command at a time per tool ([toolRunner]); the last connected port is kept
 * in [portStore], so fetch() can reconnect at start while Wireless debugging still listens there.
 */
package app.runtime

import android.content.Context
import android.content.SharedPreferences
import android.net.nsd.NsdManager
import com.dalvaro.andcode.R
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AdbClient(
    @JvmField val commandRunner: Shell,
    val portStore: PortStore,
    val messages: Messages,
    val nsdManagerProvider: () -> NsdManager?,
) {
    val toolRunner = ToolRunner()
    val state = MutableStateFlow<BridgeStatus?>(null)
    var discoveryListener: NsdManager.DiscoveryListener? = null

    /** The connect port of this device that discovery resolved last. */
    @Volatile
    var discoveredPort: Int? = null

    suspend fun connect(port: Int): Boolean = AdbConnectionCoroutine(this, port).connect()

    /** Connects to the port discovery found, else to the saved one; false when there is none. */
    suspend fun connect(): Boolean {
        val port = discoveredPort ?: portStore.load() ?: return false
        return connect(port)
    }

    suspend fun disconnect(): LocalRuntimeCommandResult {
        @Suppress("UNCHECKED_CAST")
        val result = toolRunner.execute("adb", AdbDisconnectTask(this, null) as suspend () -> Any?) as LocalRuntimeCommandResult
        state.value = null
        return result
    }

    /** At start: reconnects to the saved port when Wireless debugging still listens there. */
    suspend fun fetch(): BridgeStatus? {
        val port = portStore.load()
        if (port != null && state.value !is AdbConnectedStatus && probe(port)) connect(port)
        return state.value
    }

    /** Whether anything accepts connections on [port] on this device's loopback. */
    @Suppress("UNCHECKED_CAST")
    suspend fun probe(port: Int): Boolean =
        withContext(Dispatchers.IO, PortConnectProbe(ConnectionConfig(), port, null) as suspend CoroutineScope.() -> Boolean)

    /** Runs a shell command line, waiting at most timeoutSeconds. */
    fun interface Shell {
        fun run(timeoutSeconds: Long, command: String): LocalRuntimeCommandResult
    }

    /**
     * [Shell] on this system's `sh`, output and errors together; a timeout gives exit code 124.
     * The folder that [adbPath] names (setting `adb_path`) goes first on PATH.
     */
    class SystemShell(
        private val adbPath: () -> String?,
        private val environment: Map<String, String> = emptyMap(),
    ) : Shell {
        override fun run(timeoutSeconds: Long, command: String): LocalRuntimeCommandResult {
            // The output goes to a file: an adb server started by the command keeps its streams.
            val log = File.createTempFile("adb-", ".log")
            try {
                val builder = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).redirectOutput(log)
                val env = builder.environment()
                env.putAll(environment)
                adbPath()?.takeIf { it.isNotBlank() }?.let { env["PATH"] = it + File.pathSeparator + env["PATH"].orEmpty() }
                val process = builder.start()
                if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                    return LocalRuntimeCommandResult(124, log.readText())
                }
                return LocalRuntimeCommandResult(process.exitValue(), log.readText())
            } finally {
                log.delete()
            }
        }
    }

    /** Runs tool work off the main thread, one piece of work at a time per tool. */
    class ToolRunner {
        private val locks = ConcurrentHashMap<String, Mutex>()

        suspend fun execute(tool: String, block: suspend () -> Any?): Any? =
            withContext(Dispatchers.IO) { locks.getOrPut(tool) { Mutex() }.withLock { block() } }
    }

    /** The last connected Wireless debugging port (key `adb_wireless_port`). */
    class PortStore(private val prefs: SharedPreferences) {
        fun save(port: Int) = prefs.edit().putInt(KEY, port).apply()

        fun load(): Int? = if (prefs.contains(KEY)) prefs.getInt(KEY, 0) else null

        private companion object {
            const val KEY = "adb_wireless_port"
        }
    }

    /** The error texts of discovery. */
    class Messages(private val context: Context) {
        fun unsupportedAndroidVersion(): String = context.getString(R.string.adb_discovery_unsupported_android)

        fun nsdUnavailable(): String = context.getString(R.string.adb_discovery_nsd_unavailable)

        fun discoveryFailed(): String = context.getString(R.string.adb_discovery_failed)
    }
}
