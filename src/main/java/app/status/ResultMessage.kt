/*
 * One environment check outcome as showResultMessage draws it: icon, title, body, and whether the
 * body is raw command output (shown in monospace).
 */
package app.status

import androidx.compose.ui.graphics.vector.ImageVector

data class ResultMessage(val icon: ImageVector, val title: String, val body: String, val monospace: Boolean)
