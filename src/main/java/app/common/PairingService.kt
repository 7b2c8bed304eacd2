/*
 * Pairs the adb on this device with Android's Wireless debugging ("Pair device with pairing
 * code"): `adb pair 127.0.0.1:<port> <code>` through the ADB client's runner, while the bridge
 * state shows Pairing(port). A pairing adb reports as "Successfully paired" clears the state for
 * the connect step; otherwise the state holds adb's message.
 */
package app.common

import app.runtime.AdbClient
import app.runtime.ErrorResult
import app.runtime.LocalRuntimeCommandResult
import app.runtime.PairingPort

class PairingService(val adb: AdbClient, val port: Int, val code: String) {
    companion object {
        @JvmStatic
        suspend fun startPairing(service: PairingService): Boolean {
            val adb = service.adb
            adb.state.value = PairingPort(service.port)
            val command = "adb pair 127.0.0.1:${service.port} '${service.code.replace("'", "'\\''")}'"
            val result = adb.toolRunner.execute("adb") { adb.commandRunner.run(30L, command) } as LocalRuntimeCommandResult
            val paired = result.exitCode == 0 && result.output.contains("Successfully paired", ignoreCase = true)
            adb.state.value = if (paired) null else ErrorResult(result.output.trim())
            return paired
        }
    }
}
