/*
 * The names DefinitionDispatcher kinds 1, 3, 24 and 25 assemble the on-device runtime under,
 * joined to the classes that do those jobs in this tree. RuntimeEnvironment is LocalRuntimeManager,
 * which installs through LocalRuntimeInstaller and itself picks the port, launches, probes and
 * stops the server; RuntimeHost is EventSource2, the local server as an AgentRuntime; the process
 * launcher is CommandRunner, which runs programs in the installed guest; the HTTP client wrappers
 * are the OkHttpClient they wrap. The parts LocalRuntimeManager holds inside (RuntimeManager,
 * RemoteRuntimeProvider, PortRuntime, CredentialScanner, RuntimeLocator) keep what they are given.
 */
package app.runtime

import app.actions.LocalAdbEngine
import app.actions.RuntimeInstallerFactory
import app.session.stream.ProviderInitializer
import app.session.stream.RuntimeCredentials
import app.session.stream.SettingsReader
import app.sync.AdbServerMessages
import com.dalvaro.andcode.R
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

typealias RuntimeEnvironment = LocalRuntimeManager

/** The on-device runtime of [installer], started with [portRuntime]'s providers and keys; the other parts are what LocalRuntimeManager does itself. */
@Suppress("UNUSED_PARAMETER")
fun RuntimeEnvironment(
    runtimeDir: File,
    abi: String,
    installer: LocalRuntimeInstaller,
    portRuntime: PortRuntime,
    remoteRuntimeProvider: RemoteRuntimeProvider,
    unused: Any?,
    strings: RemoteStrings,
): LocalRuntimeManager = LocalRuntimeManager(installer.context, installer, portRuntime.credentials.configWriter, portRuntime.credentials.secrets)

/** Whether anything listens on [port] on this machine's loopback addresses (PortConnectProbe). */
@Suppress("UNCHECKED_CAST")
suspend fun LocalRuntimeManager.Companion.defaultPortProbe(port: Int): Boolean =
    withContext(Dispatchers.IO, PortConnectProbe(ConnectionConfig(), port, null) as suspend CoroutineScope.() -> Boolean)

typealias RuntimeHost = EventSource2

/** The local server as a runtime, named as the app names it. */
@Suppress("UNUSED_PARAMETER")
fun RuntimeHost(
    environment: LocalRuntimeManager,
    strings: RemoteStrings,
    a: Any?,
    b: Any?,
    c: Any?,
    starter: ProviderInitializer,
    locator: RuntimeLocator,
): EventSource2 = EventSource2(environment, environment.context.getString(R.string.local_runtime_name))

typealias ProcessLauncher = CommandRunner

/** Runs programs in the installed guest under [runtimeDir]. */
@Suppress("UNUSED_PARAMETER")
fun ProcessLauncher(
    runtimeDir: File,
    installedRuntime: () -> ProotProfile?,
    shellRunner: ShellCommandRunner,
    timeoutMs: Long,
    strings: RemoteStrings,
): CommandRunner = CommandRunner(runtimeDir, installedRuntime)

/** The environment the CLI runner gives its processes by default: none beyond the guest's. */
object CommandDefaults : () -> Map<String, String> {
    override fun invoke(): Map<String, String> = emptyMap()
}

fun HttpClientWrapper(client: OkHttpClient): OkHttpClient = client

fun PublicClientWrapper(client: OkHttpClient): OkHttpClient = client

/** The runtime's files and downloads: [runtimeDir], the ABI, the download engine, the server's messages. */
class RuntimeManager(
    val runtimeDir: File,
    val abi: String,
    val engine: LocalAdbEngine,
    val messages: AdbServerMessages,
    val shellRunner: ShellCommandRunner,
    val strings: RemoteStrings,
)

/** Where a runtime comes from over the public client. */
class RemoteRuntimeProvider(val client: OkHttpClient, val manager: RuntimeManager)

/** The server's port: its probe, settings, credentials and starter. */
class PortRuntime(
    val runtimeDir: File,
    val portProbe: suspend (Int) -> Boolean,
    val settings: SettingsReader,
    val credentials: RuntimeCredentials,
    val starter: ProviderInitializer,
)

/** Finds provider credentials under [runtimeDir], with the settings [settings] reads. */
class CredentialScanner(val runtimeDir: File, val settings: SettingsReader)

/** Locates the installed runtime through [factory]. */
class RuntimeLocator(val factory: RuntimeInstallerFactory)

/** The agent notifications (channel opencode_status) that the runtimes' events post. */
typealias RuntimeNotifier = app.permission.PermissionNotifier
