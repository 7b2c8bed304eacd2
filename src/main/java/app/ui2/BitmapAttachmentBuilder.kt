/*
 * Turns a bitmap into a prompt attachment: it is compressed to JPEG at quality 90, Base64 encoded
 * without line breaks and wrapped in a data URL, under a time-stamped file name.
 */
package app.ui2

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64

import com.dalvaro.andcode.core.api.PromptAttachment

import java.io.ByteArrayOutputStream
import java.util.regex.Pattern

fun bitmapAttachmentBuilder(
    context: Context,
    bitmap: Bitmap,
): PromptAttachment {
    val filename = "image-" + System.currentTimeMillis() + ".jpg"
    val outputStream = ByteArrayOutputStream()
    if (!bitmap.compress(
            Bitmap.CompressFormat.JPEG,
            90,
            outputStream
        )
    ) {
        // A false return from compress becomes an exception, which attachImageJob absorbs.
        throw IllegalStateException("Cannot encode attachment")
    }
    val base64 = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
    // Every character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
    // e.g. image 1.jpg would become image_1.jpg.
    val compile = Pattern.compile("[^a-zA-Z0-9._-]")
    val safeName = compile.matcher(filename).replaceAll("_")
    return PromptAttachment(
        if (safeName.isBlank()) "attachment" else safeName,
        "image/jpeg",
        "data:image/jpeg;base64,$base64"
    )
}
