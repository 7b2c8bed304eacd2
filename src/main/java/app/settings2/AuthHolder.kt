/*
 * The GitHub sign-in client of the settings screens (the one GitHub HTTP client): the OAuth
 * device flow, where GitHub hands out a device code and a user code,
 * the user enters the user code on GitHub's device page, and the app polls until GitHub answers
 * with the access token; the signed-in account; and the stored token (github_token) that the other
 * GitHub calls send. The client id comes from the github.clientId setting (or GITHUB_CLIENT_ID);
 * URLs go through gitHubUrl, so the github.web / github.api settings can point them at another
 * server.
 */
package app.settings2

import android.content.SharedPreferences
import app.preferences.PreferenceStore
import com.dalvaro.andcode.core.api.gitHubUrl
import kotlinx.coroutines.delay
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/** What GitHub answers to a device-code request: the code to show and how to poll. */
@Serializable
data class DeviceCode(
    @SerialName("device_code") val deviceCode: String,
    @SerialName("user_code") val userCode: String,
    @SerialName("verification_uri") val verificationUri: String,
    @SerialName("expires_in") val expiresIn: Int,
    val interval: Int,
)

internal class AuthHolder(val prefs: PreferenceStore) {
    val codec = Json { ignoreUnknownKeys = true }
    val client = OkHttpClient()
    val tokens = Tokens(prefs.prefs)

    class Tokens(val preferences: SharedPreferences) {
        fun currentToken(): String? = preferences.getString("github_token", null)?.takeIf { it.isNotBlank() }
    }

    fun userRequestAction(request: Request): Call = client.newCall(request)

    fun requestDeviceCode(): DeviceCode {
        val body = post("https://github.com/login/device/code", FormBody.Builder().add("client_id", clientId()).add("scope", "repo"))
        body["error"]?.let { error(describe(body)) }
        return codec.decodeFromJsonElement(DeviceCode.serializer(), body)
    }

    /**
     * Asks for the token every [interval] seconds (five more after each slow_down) until the user
     * has answered on GitHub or the code's [expiresIn] seconds are over; a refusal, an expired
     * code or any other error ends it with GitHub's message.
     */
    suspend fun pollForToken(deviceCode: String, expiresIn: Int, interval: Int): String {
        val deadline = System.currentTimeMillis() + expiresIn * 1000L
        var wait = interval
        while (System.currentTimeMillis() < deadline) {
            delay(wait * 1000L)
            val body = post("https://github.com/login/oauth/access_token", FormBody.Builder()
                .add("client_id", clientId())
                .add("device_code", deviceCode)
                .add("grant_type", "urn:ietf:params:oauth:grant-type:device_code"))
            when (body["error"]?.jsonPrimitive?.content) {
                null -> return body.getValue("access_token").jsonPrimitive.content
                "authorization_pending" -> Unit
                "slow_down" -> wait = body["interval"]?.jsonPrimitive?.int ?: (wait + 5)
                else -> error(describe(body))
            }
        }
        error("The GitHub device code expired before it was entered")
    }

    suspend fun fetchAccount(token: String): GitHubAccount? = fetchGitHubUser(token, this)

    private fun post(url: String, form: FormBody.Builder): JsonObject {
        val request = Request.Builder().url(gitHubUrl(url)).header("Accept", "application/json").post(form.build()).build()
        return client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("GitHub answered ${response.code}: $text")
            codec.decodeFromString(JsonObject.serializer(), text)
        }
    }

    private fun describe(body: JsonObject): String =
        (body["error_description"] ?: body.getValue("error")).jsonPrimitive.content

    private fun clientId(): String = System.getProperty("github.clientId") ?: System.getenv("GITHUB_CLIENT_ID") ?: ""
}
