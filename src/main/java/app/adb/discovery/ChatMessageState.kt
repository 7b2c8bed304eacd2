/*
 * The connection form: the fields of one OpenCode server connection as typed. A form is valid once
 * it names an address; toProfile gives the connection profile that is saved and tested (a bare host
 * gets http:// and a trailing slash, a blank user is "opencode", a blank password none).
 */
package app.adb.discovery

import com.dalvaro.andcode.data.connection.ConnectionProfile
import java.util.UUID
import urls.ConnectionUrls

data class ChatMessageState(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val url: String = "",
    val username: String = "opencode",
    val password: String = "",
) {
    fun isValid(): Boolean = url.isNotBlank()

    fun toProfile(): ConnectionProfile = ConnectionProfile(
        id,
        name.ifBlank { url.trim() },
        ConnectionUrls.parseBaseUrl(url).getOrNull()?.toString() ?: url.trim(),
        username.ifBlank { "opencode" },
        password.ifEmpty { null },
    )
}
