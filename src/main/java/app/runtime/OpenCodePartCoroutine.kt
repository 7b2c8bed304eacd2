/*
 * Sends one part, together with its input, to the given session through CommandRunner.uploadPart
 * using the supplied runner.
 */
package app.runtime

import com.dalvaro.andcode.core.api.OpenCodePart

suspend fun openCodePartCoroutine(runner: CommandRunner, sessionId: String, part: OpenCodePart, input: String) {
    CommandRunner.uploadPart(runner, sessionId, part = part, input = input)
}
