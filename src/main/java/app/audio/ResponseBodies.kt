/*
 * Holds shared HTTP body helpers: a JSON media type and a reader that buffers a response body in
 * memory but gives up once it passes a size cap.
 */
package app.audio

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import java.io.ByteArrayOutputStream
import java.io.IOException

object ResponseBodies {

    val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes.
     */
    private const val MAX_RESPONSE_BYTES = 25L * 1024L * 1024L

    fun readBytesLimited(body: ResponseBody): ByteArray = body.byteStream().use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // The check runs before writing, so a body of exactly 26,214,400 bytes is returned and
            // one byte more throws.
            if (total > MAX_RESPONSE_BYTES) {
                throw IOException("TTS audio response is too large")
            }
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }
}
