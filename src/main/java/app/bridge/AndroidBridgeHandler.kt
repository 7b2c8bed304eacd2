/*
 * The Android-control bridge. The agent's android-control tool in the local runtime leaves each
 * request as a JSON file {"id", "tool", "args"} in <directory>/requests (the runtime's workspace,
 * .android-control); every poll answers the pending ones, oldest name first, with a file of the
 * same name in <directory>/responses ({"id", "ok": true, "result"} or {"id", "ok": false,
 * "error"}, written whole) and removes the request. Tools: "ui_tree", the active window's
 * accessibility tree through UiTreeSerializer (args maxNodes, maxDepth), and "adb", an adb command
 * against this device's Wireless debugging serial through WirelessAdbConnector (args command,
 * timeoutMs). While Android device control is off in the settings every request gets an error.
 */
package app.bridge

import java.io.File
import org.json.JSONObject

class AndroidBridgeHandler(
    private val connector: WirelessAdbConnector,
    private val directory: File,
    private val enabled: () -> Boolean,
    val pollIntervalMs: Long = 500L,
) {
    fun processPendingRequests() {
        val requests = File(directory, "requests").listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.sortedBy { it.name } ?: return
        val responses = File(directory, "responses").apply { mkdirs() }
        for (file in requests) {
            val request = runCatching { JSONObject(file.readText()) }
            val response = JSONObject().put("id", request.getOrNull()?.optString("id") ?: file.nameWithoutExtension)
            request.mapCatching { answer(it) }
                .onSuccess { response.put("ok", true).put("result", it) }
                .onFailure { response.put("ok", false).put("error", it.message ?: it.toString()) }
            val partial = File(responses, file.name + ".tmp")
            partial.writeText(response.toString())
            partial.renameTo(File(responses, file.name))
            file.delete()
        }
    }

    private fun answer(request: JSONObject): JSONObject {
        check(enabled()) { "Android device control is off in AndCode's settings" }
        val args = request.optJSONObject("args") ?: JSONObject()
        return when (val tool = request.optString("tool")) {
            "ui_tree" -> {
                val service = WirelessAdbConnector.getAccessibilityService()
                val root = WirelessAdbConnector.runOnMainThread { service.snapshotActiveWindow() } as UiNodeSnapshot?
                    ?: error("No window is active")
                val (nodes, truncated) = UiTreeSerializer.serializeUiTree(root, args.optInt("maxNodes", 200), args.optInt("maxDepth", 40))
                JSONObject().put("package", root.packageName).put("nodes", nodes).put("truncated", truncated)
            }
            "adb" -> {
                val target = connector.getWirelessAdbAddress()
                val result = connector.runAdbCommand(args.optLong("timeoutMs", 30_000L), target, "adb -s $target " + args.getString("command"))
                JSONObject().put("exitCode", result.exitCode).put("output", result.output)
            }
            else -> error("Unknown tool: $tool")
        }
    }
}
