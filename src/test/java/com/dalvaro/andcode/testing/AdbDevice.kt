/*
 * Test harness: the Wireless debugging device stand-in (stubs/adb/device.py) on free loopback
 * ports, and a shell for the app's ADB client that runs Debian's adb behind the stand-in `adb`
 * (stubs/adb/bin, for `adb pair`) with its own adb server port and HOME (keys), so tests touch no
 * other adb server. close() stops the device; stopServer() stops the test's adb server.
 */
package com.dalvaro.andcode.testing

import app.runtime.AdbClient
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

class AdbDevice(val code: String = "246810") : AutoCloseable {
    val connectPort: Int
    val pairPort: Int
    private val log = File.createTempFile("adb-device", ".log")
    private val process = ProcessBuilder("python3", File(OpenCodeServer.STUBS, "adb/device.py").path, "--code", code)
        .redirectErrorStream(true).redirectOutput(log).start()

    init {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        var match: MatchResult? = null
        while (match == null) {
            match = UP.find(log.readText())
            check(match != null || process.isAlive) { "device stand-in exited:\n${log.readText()}" }
            check(System.nanoTime() < deadline) { "device stand-in did not start:\n${log.readText()}" }
            if (match == null) Thread.sleep(50)
        }
        connectPort = match.groupValues[1].toInt()
        pairPort = match.groupValues[2].toInt()
    }

    override fun close() {
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
        log.delete()
    }

    companion object {
        private val UP = Regex("connect 127\\.0\\.0\\.1:(\\d+) pair 127\\.0\\.0\\.1:(\\d+)")
        private val home: File = Files.createTempDirectory("adb-home").toFile()
        private val serverPort = ServerSocket(0).use { it.localPort }

        /** The shell the tests give the ADB client: the `adb_path` setting is stubs/adb/bin. */
        val shell = AdbClient.SystemShell(
            { File(OpenCodeServer.STUBS, "adb/bin").path },
            mapOf("HOME" to home.path, "ANDROID_ADB_SERVER_PORT" to serverPort.toString()),
        )

        /**
         * For the app's own ADB client (its `adb_path` setting): a folder whose `adb` runs the
         * stand-in `adb` with the same adb server port and HOME as [shell].
         */
        val appAdbPath: String by lazy {
            val dir = Files.createTempDirectory("adb-path").toFile()
            File(dir, "adb").apply {
                writeText("#!/bin/sh\nexport HOME='${home.path}' ANDROID_ADB_SERVER_PORT=$serverPort ADB_REAL=/usr/bin/adb\n" +
                    "exec '${File(OpenCodeServer.STUBS, "adb/bin/adb").path}' \"$@\"\n")
                setExecutable(true)
            }
            dir.path
        }

        fun stopServer() {
            shell.run(10, "adb kill-server")
        }
    }
}
