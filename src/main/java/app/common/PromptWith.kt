/*
 * The text an agent turn is asked: the prompt, followed by where the attached files are. Each
 * attachment (a data: URL) is written to <root>/workspace/.attachments/<session>/<turn>/, which
 * the guest sees under /workspace.
 */
package app.common

import com.dalvaro.andcode.core.api.PromptAttachment
import java.io.File
import java.net.URLDecoder
import java.util.Base64

fun promptWith(root: File, sessionId: String, turnCount: Long, prompt: String, attachments: List<PromptAttachment>): String {
    if (attachments.isEmpty()) return prompt
    val relative = ".attachments/$sessionId/$turnCount"
    val dir = File(root, "workspace/$relative").apply { mkdirs() }
    val lines = attachments.mapIndexed { index, attachment ->
        val name = "$index-" + File(attachment.filename).name
        val data = attachment.url.substringAfter(',', "")
        val bytes = if (attachment.url.substringBefore(',').endsWith(";base64")) Base64.getDecoder().decode(data)
        else URLDecoder.decode(data, "UTF-8").toByteArray()
        File(dir, name).writeBytes(bytes)
        "- /workspace/$relative/$name (${attachment.mime})"
    }
    return prompt + "\n\nAttached files:\n" + lines.joinToString("\n")
}
