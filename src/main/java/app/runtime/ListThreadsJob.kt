/*
 * Sends its input to the client as a "thread/list" request and returns the response.
 */
package app.runtime

import kotlinx.serialization.json.JsonObject

class ListThreadsJob(
    private val client: CodexInstaller,
) : suspend (JsonObject) -> Any? {
    override suspend fun invoke(input: JsonObject): Any? = client.request("thread/list", input)
}
