/*
 * The name RunAgentTurn gives McpScreens.preparePromptFiles: the text an Antigravity turn is asked,
 * with a long prompt and the attachments staged as files under <root>/workspace.
 */
package app.common

import app.settings2.McpScreens
import com.dalvaro.andcode.core.api.PromptAttachment
import java.io.File

fun promptWith(root: File, sessionId: String, turnCount: Long, prompt: String, attachments: List<PromptAttachment>): String =
    McpScreens.preparePromptFiles(root, sessionId, turnCount, prompt, attachments)
