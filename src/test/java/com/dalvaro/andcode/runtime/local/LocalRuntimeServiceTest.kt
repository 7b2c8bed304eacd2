/*
 * Runs LocalRuntimeService's install, start, stop, restart, delete, update, rollback and tool
 * installation against release artifacts served over loopback by a Python script. setUp points the
 * installer's download base and proot path at a release server that is started once and kept for
 * the class. Each test sends an intent through LocalBroadcast or the controller, passes it to the
 * service with deliver, and polls app.localRuntime's status with awaitStatus. tearDown stops the
 * runtime after each test.
 */
package com.dalvaro.andcode.runtime.local

import android.os.Build
import androidx.test.core.app.ApplicationProvider
import app.platform.MultiAction
import app.runtime.UpdateCandidate
import app.runtime.UpdateTransaction
import app.runtime.VersionNormalizer
import app.runtime.LocalBroadcast
import app.runtime.LocalRuntimeInstaller
import app.runtime.StartupCommands
import app.runtime.ToolchainResolver
import app.runtime.model.RuntimeError
import app.runtime.model.RuntimeIdle
import app.runtime.model.RuntimeRunning
import app.runtime.model.RuntimeStatus
import app.runtime.model.RuntimeStopped
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.testing.idleUntil
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The on-device runtime driven through LocalRuntimeService's intent actions, as the app sends
 * them, against the release stub (stubs/release) on a free loopback port and Debian's proot.
 */
@RunWith(RobolectricTestRunner::class)
class LocalRuntimeServiceTest {
    private lateinit var app: AndCodeApplication
    /**
     * Null until the first delivery of a test; later deliveries reuse it, so one service instance
     * handles every command of the test.
     */
    private var service: ServiceController<LocalRuntimeService>? = null

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // The class-wide release server is created by the first setUp and closed in stopRelease.
        val release = release ?: ReleaseServer(BUILD).also { release = it }
        app.settings.prefs.edit()
            .putString(LocalRuntimeInstaller.DOWNLOAD_BASE_KEY, release.url)
            .putString(ToolchainResolver.PROOT_BINARY_KEY, "/usr/bin/proot")
            .commit()
    }

    @After
    fun tearDown() = runBlocking { app.localRuntime.stop() }

    /** Hands the next intent the app started to the service, as the system would. */
    private fun deliver(startId: Int): ServiceController<LocalRuntimeService> {
        // Takes the next queued service-start intent, removing it from Robolectric's record.
        val intent = shadowOf(app).nextStartedService
        val controller = service?.withIntent(intent) ?: Robolectric.buildService(LocalRuntimeService::class.java, intent).create()
        service = controller
        return controller.startCommand(0, startId)
    }

    private fun awaitStatus(done: (RuntimeStatus) -> Boolean): RuntimeStatus {
        // Polls for up to 240 s, naming the last status if the wait runs out.
        idleUntil(240_000, { "runtime still ${app.localRuntime.state.value.status}" }) { done(app.localRuntime.state.value.status) }
        return app.localRuntime.state.value.status
    }

    /**
     * True when a TCP connection to the loopback port is accepted; the connection is closed at
     * once.
     */
    private fun answers(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    @Test
    fun installStartStopRestartAndDelete() {
        val workspace = File(app.filesDir, "runtime/workspace/startup.txt")
        // One startup command that appends a line, with a check that passes once the file is not
        // empty.
        app.settings.prefs.edit().putString(
            StartupCommands.KEY,
            """[{"command":"echo started >> /workspace/startup.txt","checkCommand":"test -s /workspace/startup.txt"}]""",
        ).commit()

        app.localRuntimeController.start()
        deliver(1)
        // Waiting for either running or error ends the wait early on a failure, and the status
        // text goes into the assertion message.
        val running = awaitStatus { it is RuntimeRunning || it is RuntimeError }
        assertTrue("$running", running is RuntimeRunning)
        val health = runBlocking { app.localAgent.health() }
        assertTrue(health.healthy)
        // The version the server reports must match the installed metadata.
        assertEquals(health.version, app.localRuntime.currentMetadata()?.version)
        assertTrue(File(app.filesDir, "runtime/environment/rootfs/usr/local/bin/opencode").canExecute())
        // the startup command ran in the guest (through proot), and ran once: its check passed later
        idleUntil(60_000) { workspace.length() > 0L }
        assertEquals("started\n", workspace.readText())

        // The port is kept so the test can check afterwards that nothing answers on it.
        val port = (running as RuntimeRunning).port
        LocalBroadcast.send(app, LocalRuntimeService.ACTION_STOP)
        deliver(2)
        awaitStatus { it is RuntimeStopped }
        // the whole process tree is gone, not only proot, and the idle service stops itself
        assertFalse(answers(port))
        idleUntil(10_000, { "the service did not stop itself" }) { shadowOf(service!!.get()).isStoppedBySelf }

        LocalBroadcast.send(app, LocalRuntimeService.ACTION_RESTART)
        deliver(3)
        val restarted = awaitStatus { it is RuntimeRunning || it is RuntimeError }
        assertTrue("$restarted", restarted is RuntimeRunning)
        assertNotEquals(port, (restarted as RuntimeRunning).port)
        assertTrue(runBlocking { app.localAgent.health() }.healthy)
        assertEquals("started\n", workspace.readText())

        LocalBroadcast.send(app, LocalRuntimeService.ACTION_DELETE)
        deliver(4)
        awaitStatus { it is RuntimeIdle }
        assertFalse(answers(restarted.port))
        // Deleting removes the environment and its metadata but keeps the workspace file.
        assertFalse(File(app.filesDir, "runtime/environment").exists())
        assertNull(app.localRuntime.currentMetadata())
        assertTrue(workspace.isFile)
    }

    @Test
    fun updateKeepsTheOldBinaryForRollback() {
        // With these arguments the install ends in RuntimeStopped rather than running, which the
        // assertion below expects.
        LocalBroadcast.send(app, LocalRuntimeService.ACTION_INSTALL_AND_START, emptySet<Any>(), false)
        deliver(1)
        assertTrue(awaitStatus { it is RuntimeStopped || it is RuntimeError } is RuntimeStopped)
        val installed = app.localRuntime.currentMetadata()!!.version
        val binary = File(app.filesDir, "runtime/environment/rootfs/usr/local/bin/opencode")
        // The installed binary's size identifies it later, both in the rollback copy and after
        // rollback.
        val size = binary.length()
        // a release whose opencode differs (a script that reports another version)
        val folder = Files.createTempDirectory("release").toFile()
        try {
            // The root filesystem is linked from the build, so only the opencode binary differs
            // from the installed release.
            Files.createSymbolicLink(File(folder, "rootfs.tar.gz").toPath(), File(BUILD, "rootfs.tar.gz").absoluteFile.toPath())
            File(folder, "opencode").writeText("#!/bin/sh\necho 9.9.9\n")
            ReleaseServer(folder).use { newer ->
                app.settings.prefs.edit().putString(LocalRuntimeInstaller.DOWNLOAD_BASE_KEY, newer.url).commit()
                LocalBroadcast.send(app, LocalRuntimeService.ACTION_UPDATE)
                deliver(2)
                // Done when the metadata version changes or an error appears; the new version is
                // the one the new script prints.
                awaitStatus { app.localRuntime.currentMetadata()?.version != installed || it is RuntimeError }
                assertEquals("9.9.9", app.localRuntime.currentMetadata()?.version)
                // The update keeps the previous binary as opencode.rollback, so its size matches
                // the one measured before.
                assertEquals(size, File(binary.parentFile, "opencode.rollback").length())
            }
        } finally {
            folder.deleteRecursively()
        }
        LocalBroadcast.send(app, LocalRuntimeService.ACTION_ROLLBACK)
        deliver(3)
        // Rollback is done once the version leaves 9.9.9 or an error appears.
        awaitStatus { app.localRuntime.currentMetadata()?.version != "9.9.9" || it is RuntimeError }
        assertEquals(installed, app.localRuntime.currentMetadata()?.version)
        assertEquals(size, binary.length())
        assertTrue(binary.canExecute())

        // the swap refuses a candidate whose binary reports another version than its metadata, before any file moves
        val installer = app.localRuntime.installer
        // A candidate that prints 1.0.0 while its metadata says 2.0.0.
        val candidate = installer.binaryFile("opencode.candidate")
        candidate.writeText("#!/bin/sh\necho 1.0.0\n")
        candidate.setExecutable(true, false)
        val refused = runCatching {
            // MultiAction runs the installer's swap for this candidate, given the normalized
            // installed version.
            MultiAction(installer, LocalRuntimeInstaller.SWAP_KIND, UpdateCandidate(candidate, LocalRuntimeMetadata("2.0.0"), VersionNormalizer.normalize(installed))).invoke()
        }
        assertEquals("Prepared OpenCode candidate no longer matches its metadata", refused.exceptionOrNull()?.message)
        // The refusal leaves the installed binary untouched.
        assertEquals(size, binary.length())
        // a swap cut short after the binaries changed places (metadata still old) is undone by the next recovery
        Files.move(binary.toPath(), candidate.toPath(), StandardCopyOption.REPLACE_EXISTING)
        binary.writeText("#!/bin/sh\necho 9.9.9\n")
        binary.setExecutable(true, false)
        // The transaction record names the old and new versions, the candidate binary and the
        // candidate metadata file, with the last field set to true. Recovery reads it from
        // update-transaction.json.
        installer.runtimeFile("update-transaction.json").writeText(
            Json.encodeToString(UpdateTransaction.serializer(), UpdateTransaction(VersionNormalizer.normalize(installed), "9.9.9", candidate.name, "metadata.candidate.9.9.9.json", true)),
        )
        installer.recoverPendingUpdate()
        // Recovery puts the original binary back, as its size shows, and removes the transaction
        // record.
        assertEquals(size, binary.length())
        assertFalse(installer.runtimeFile("update-transaction.json").exists())
    }

    @Test
    fun fullDevelopmentToolsAreInstalledWithThePackageManagerOnce() {
        LocalBroadcast.send(app, LocalRuntimeService.ACTION_INSTALL_AND_START, emptySet<Any>(), false)
        deliver(1)
        assertTrue(awaitStatus { it is RuntimeStopped || it is RuntimeError } is RuntimeStopped)
        // The stub's root filesystem has no package manager: the install fails and records nothing.
        LocalBroadcast.send(app, LocalRuntimeService.ACTION_INSTALL_FULL_DEVELOPMENT_TOOLS)
        deliver(2)
        val failed = awaitStatus { it is RuntimeError }
        // Exit 127 is the shell's code for a command that was not found.
        assertTrue("$failed", (failed as RuntimeError).message.startsWith("The development tools were not installed (exit 127)"))
        assertFalse(app.localRuntime.currentMetadata()!!.hasFullDevelopmentTools())
        // An apk stand-in that logs what it is asked.
        val rootfs = File(app.filesDir, "runtime/environment/rootfs")
        // The script appends each argument list it receives to /root/apk.log inside the guest.
        File(rootfs, "sbin/apk").apply { writeText("#!/bin/sh\necho \"$*\" >> /root/apk.log\n"); setExecutable(true, false) }
        LocalBroadcast.send(app, LocalRuntimeService.ACTION_INSTALL_FULL_DEVELOPMENT_TOOLS)
        deliver(3)
        awaitStatus { it is RuntimeStopped }
        // With apk present the install succeeds and is recorded in the metadata.
        assertTrue(app.localRuntime.currentMetadata()!!.hasFullDevelopmentTools())
        // Once recorded, nothing runs again.
        app.localRuntime.installer.installFullDevelopmentTools {}
        // The exact arguments of the one package-manager call.
        assertEquals("add --no-cache bash build-base git nodejs npm python3 py3-pip curl\n", File(rootfs, "root/apk.log").readText())
    }

    @Test
    fun aDigestMismatchFailsTheInstall() {
        // a download that no longer matches the manifest's digest: the tarball changed after the
        // server computed it
        val folder = Files.createTempDirectory("release").toFile()
        try {
            // The tarball is copied, not linked, so the byte appended below changes only this copy
            // and not the shared build.
            File(BUILD, "rootfs.tar.gz").copyTo(File(folder, "rootfs.tar.gz"))
            Files.createSymbolicLink(File(folder, "opencode").toPath(), File(BUILD, "opencode").absoluteFile.toPath())
            ReleaseServer(folder).use { tampered ->
                File(folder, "rootfs.tar.gz").appendBytes(byteArrayOf(0))
                app.settings.prefs.edit().putString(LocalRuntimeInstaller.DOWNLOAD_BASE_KEY, tampered.url).commit()
                LocalBroadcast.send(app, LocalRuntimeService.ACTION_INSTALL_AND_START)
                deliver(1)
                val failed = awaitStatus { it is RuntimeError || it is RuntimeRunning }
                assertTrue("$failed", (failed as RuntimeError).message.startsWith("SHA-256 mismatch for rootfs.tar.gz"))
                // The failed install leaves no metadata and no root filesystem behind.
                assertNull(app.localRuntime.currentMetadata())
                assertFalse(File(app.filesDir, "runtime/environment/rootfs").exists())
            }
        } finally {
            folder.deleteRecursively()
        }
    }

    /** stubs/release/server.py serving [folder] on a free loopback port, for the ABI the app reports. */
    class ReleaseServer(folder: File) : AutoCloseable {
        /**
         * Port 0 lets the script pick a free port, the first of Build.SUPPORTED_ABIS is passed as
         * --abi, and the script's stderr goes to the test output.
         */
        private val process = ProcessBuilder(
            "python3", File(STUBS, "release/server.py").path, "--port", "0", "--dir", folder.path, "--abi", Build.SUPPORTED_ABIS.first(),
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        /**
         * The URL is the rest of the script's first output line after "listening on ". A line
         * without that text is used whole, and no line at all throws.
         */
        val url: String = process.inputStream.bufferedReader().readLine()?.substringAfter("listening on ")
            ?: error("release stub did not start")

        override fun close() {
            // Destroys the process and waits for it to end, so its port is released before another
            // server starts.
            process.destroy()
            process.waitFor()
        }
    }

    companion object {
        /**
         * Walks up from the working directory to the first ancestor with a stubs directory; if
         * there is none, first() throws and the class fails to load.
         */
        private val STUBS = generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "stubs") }.first { it.isDirectory }
        private val BUILD = File(STUBS, "release/build")
        private var release: ReleaseServer? = null

        @BeforeClass
        @JvmStatic
        fun buildRelease() {
            // the artifacts are built once (rootfs from Debian packages, opencode from stubs/opencode)
            val build = ProcessBuilder("bash", File(STUBS, "release/build.sh").path, "--if-absent").inheritIO().start()
            // A non-zero exit fails the class before any test runs.
            check(build.waitFor() == 0) { "stubs/release/build.sh failed" }
        }

        /** Installs and starts the on-device runtime from the release stand-in, the guest run by [proot], through [install]. */
        fun installFromRelease(app: AndCodeApplication, proot: String = "/usr/bin/proot",
                               install: () -> Unit = { runBlocking { app.localRuntime.installAndStart(emptySet(), true) } }) {
            // Builds the artifacts if absent, then runs install while a release server of its own
            // is up; that server closes when install returns or throws.
            buildRelease()
            ReleaseServer(BUILD).use { release ->
                app.settings.prefs.edit().putString(LocalRuntimeInstaller.DOWNLOAD_BASE_KEY, release.url)
                    .putString(ToolchainResolver.PROOT_BINARY_KEY, proot).commit()
                install()
            }
        }

        @AfterClass
        @JvmStatic
        fun stopRelease() {
            // release is null when no test's setUp ran.
            release?.close()
        }
    }
}
