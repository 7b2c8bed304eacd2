/*
 * A connection to an OpenCode server as a scanned code or a shared link carries it:
 * http(s)://user:password@host:port/folder#name. host is the server's address (scheme, host and
 * port), path the folder on the server, name the label. Text that is no http(s) address with a host
 * gives null.
 */
package app.connection

import java.net.URI
import java.net.URLDecoder

data class ConnectionLink(
    val name: String?,
    val host: String?,
    val user: String?,
    val password: String?,
    val path: String?,
)

fun parseConnection(text: String): ConnectionLink? {
    val uri = runCatching { URI(text.trim()) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase()
    if (scheme != "http" && scheme != "https") return null
    val host = uri.host ?: return null
    val address = scheme + "://" + host + (if (uri.port != -1) ":" + uri.port else "")
    val userInfo = uri.rawUserInfo?.split(":", limit = 2)
    fun decode(value: String?) = value?.let { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
    return ConnectionLink(
        name = uri.fragment?.takeIf { it.isNotBlank() },
        host = address,
        user = decode(userInfo?.getOrNull(0)),
        password = decode(userInfo?.getOrNull(1)),
        path = uri.path?.takeIf { it.isNotEmpty() && it != "/" },
    )
}
