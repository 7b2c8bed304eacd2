/*
 * Sorts failures into categories; the chat reconnects by itself only after a transient connection
 * failure. errorText is the message shown for a failure.
 */
package app.chat

import java.io.IOException

enum class ErrorCategory { TRANSIENT_CONNECTION, AUTHENTICATION, SERVER, OTHER }

object ErrorClassifier {
    private val transientMarkers = listOf(
        "failed to connect", "connection refused", "connection reset", "timeout", "timed out",
        "unable to resolve host", "network is unreachable", "broken pipe", "unexpected end of stream",
        "event stream closed",
    )

    /** A status the server answers while it is briefly unreachable counts as transient. */
    fun classifyStatus(statusCode: Int): ErrorCategory = when (statusCode) {
        408, 429, 502, 503, 504 -> ErrorCategory.TRANSIENT_CONNECTION
        401, 403 -> ErrorCategory.AUTHENTICATION
        in 500..599 -> ErrorCategory.SERVER
        else -> ErrorCategory.OTHER
    }

    fun classifyMessage(message: String?): ErrorCategory {
        val text = message?.lowercase() ?: return ErrorCategory.OTHER
        return if (transientMarkers.any { it in text }) ErrorCategory.TRANSIENT_CONNECTION else ErrorCategory.OTHER
    }
}

/** The error's own message, or [fallback] when it has none; a bare I/O failure names its class. */
fun errorText(error: Throwable, fallback: String): String =
    error.message?.takeIf { it.isNotBlank() }
        ?: if (error is IOException) error.javaClass.simpleName else fallback
