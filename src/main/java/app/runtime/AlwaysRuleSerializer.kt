package app.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 常に許可するルール 1 件（ツール名と任意のコマンド接頭辞）。
 */
@Serializable
@SerialName("com.dalvaro.andcode.runtime.local.ClaudePermissionBridge.AlwaysRule")
internal data class AlwaysRule(val toolName: String, val commandPrefix: String? = null)
