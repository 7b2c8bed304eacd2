/*
 * Runs adb connect for port through the owner's tool runner. The connection counts as made only on
 * exit code 0 with output containing "connected" in any letter case.
 */
package app.runtime

class AdbConnectionCoroutine(
    val owner: AdbClient,
    val port: Int
) {

    @Suppress("UNCHECKED_CAST")
    suspend fun connect(): Boolean {
        val connectionResult =
            owner.toolRunner.execute("adb", AdbConnectTask(owner, port, null) as suspend () -> Any?) as LocalRuntimeCommandResult
        return (connectionResult.exitCode == 0 && connectionResult.output.contains(
            "connected",
            ignoreCase = true
        )).also { success ->
            if (success) {
                // Only on success are the port saved and the state moved to connected.
                owner.portStore.save(port)
                owner.state.value = AdbConnectedStatus(port)
            }
        }
    }
}
