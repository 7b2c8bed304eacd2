/*
 * Builds the HTTP request that turns a text into MP3 audio, one factory per speech service. The
 * services' own URLs are the defaults; the system property speech.api (or the environment
 * variable SPEECH_API) points both at another server.
 */
package app.audio

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun interface RequestFactory {
    fun build(text: String): Request
}

private fun speechApi(default: String): HttpUrl =
    (System.getProperty("speech.api") ?: System.getenv("SPEECH_API") ?: default).toHttpUrl()

/** OpenAI: JSON body with model, input and voice; the answer is MP3. */
class ModelRequestFactory(private val config: ModelLoadAction) : RequestFactory {
    override fun build(text: String): Request = Request.Builder()
        .url(speechApi("https://api.openai.com").newBuilder().addPathSegments("v1/audio/speech").build())
        .header("Authorization", "Bearer ${config.apiKey}")
        .post(buildJsonObject {
            put("model", config.model)
            put("input", text)
            put("voice", config.voice)
            put("response_format", "mp3")
        }.toString().toRequestBody(ResponseBodies.JSON_MEDIA_TYPE))
        .build()
}

/** ElevenLabs: the voice id in the path, the key in xi-api-key; the answer is MP3. */
class HostRequestFactory(private val config: HostSpeechConfig) : RequestFactory {
    override fun build(text: String): Request = Request.Builder()
        .url(speechApi("https://api.elevenlabs.io").newBuilder()
            .addPathSegments("v1/text-to-speech").addPathSegment(config.voiceId).build())
        .header("xi-api-key", config.apiKey)
        .header("Accept", "audio/mpeg")
        .post(buildJsonObject {
            put("text", text)
            put("model_id", config.model)
        }.toString().toRequestBody(ResponseBodies.JSON_MEDIA_TYPE))
        .build()
}
