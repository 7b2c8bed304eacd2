package app.runtime

/**
 * 起動時に実行するコマンド 1 件分の設定。
 *
 * @param command  実行するコマンド行。
 * @param checkCommand 確認用のコマンド行（任意）。
 */
@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("com.dalvaro.andcode.runtime.local.StartupCommandEntry")
data class StartupCommandEntry(val command: String = "", val checkCommand: String? = null)
