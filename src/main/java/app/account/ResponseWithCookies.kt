/*
 * Pairs a response's data object with its raw Set-Cookie header values.
 */
package app.account

import kotlinx.serialization.json.JsonObject

internal class ResponseWithCookies(
    val data: JsonObject,
    val cookies: List<String>,
)
