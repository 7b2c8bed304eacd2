/*
 * Sends its input to the client as a "thread/list" request and returns the response.
 */
package app.runtime

import m4.y_2

class ListThreadsJob(
    private val client: CodexInstaller,
) : suspend (y_2) -> Any? {
    override suspend fun invoke(input: y_2): Any? = client.request("thread/list", input)
}
