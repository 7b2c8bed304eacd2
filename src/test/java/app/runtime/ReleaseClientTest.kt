/*
 * Installs the local runtime with the ANTIGRAVITY provider from a release directory built by
 * stubs/release/build.sh and served over local HTTP. It then checks that the installed CLI reports
 * a healthy version starting with "agy ". The installer reads its download base and proot path
 * from the app's preferences, so these are committed before install runs. It also checks that
 * ReleaseClient rejects a plain-HTTP URL for a non-local host.
 */
package app.runtime

import androidx.test.core.app.ApplicationProvider
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.runtime.local.LocalRuntimeServiceTest
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** The Antigravity CLI's release, as ReleaseClient installs it with the local runtime, from the release stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReleaseClientTest {
    @Test
    fun antigravityIsInstalledWithTheLocalRuntime() = runBlocking<Unit> {
        // The build script must exit 0; otherwise check fails the test before any install is
        // tried.
        val build = ProcessBuilder("bash", "stubs/release/build.sh", "--if-absent").inheritIO().start()
        check(build.waitFor() == 0)
        // the installer of a device with this machine's ABI, whose root filesystem and agy archive
        // the stand-in serves
        val abi = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "arm64-v8a" else "x86_64"
        ShadowBuild.setSupportedAbis(arrayOf(abi))
        val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()
        val installer = LocalRuntimeInstaller(app, File(app.filesDir, "runtime"), abi, ShellCommandRunner()) { null }
        // use closes the server once install returns, so the health check below runs against the
        // installed files only.
        LocalRuntimeServiceTest.ReleaseServer(File("stubs/release/build")).use { server ->
            app.settings.prefs.edit()
                .putString(LocalRuntimeInstaller.DOWNLOAD_BASE_KEY, server.url)
                .putString(ToolchainResolver.PROOT_BINARY_KEY, "/usr/bin/proot")
                .commit()
            installer.install(setOf(ProviderKind.ANTIGRAVITY.name)) {}
        }
        // The backend runs the CLI through a CommandRunner rooted at the installer's base
        // directory, with the installed runtime as its source.
        val health = AntigravityBackend(CommandRunner(installer.baseDir, installer::installedRuntime)).health()
        assertTrue(health.healthy)
        assertTrue(health.version, health.version.startsWith("agy "))
        // plain HTTP only to this device
        assertThrows(IllegalArgumentException::class.java) { ReleaseClient(OkHttpClient(), "http://releases.example/latest".toHttpUrl()) }
    }
}
