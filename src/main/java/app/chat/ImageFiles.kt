/*
 * Reading and saving the chat's images: the bytes behind an image source (a data: URL, a content
 * or file URI, or a web URL), a picked image as a bitmap, and an image saved to the device's
 * Pictures collection.
 */
package app.chat

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import app.runtime.decodeBitmap
import java.io.File
import java.net.URL

/** The image's bytes, or null when they cannot be read. */
internal fun loadImageBytes(context: Context, source: ChatImageSource): ByteArray? = runCatching {
    val url = source.url
    when {
        url.startsWith("data:") -> Base64.decode(url.substringAfter(','), Base64.DEFAULT)
        url.startsWith("content:") || url.startsWith("file:") ->
            context.contentResolver.openInputStream(Uri.parse(url))?.use { it.readBytes() }
        url.startsWith("http://") || url.startsWith("https://") -> URL(url).openStream().use { it.readBytes() }
        else -> File(url).takeIf { it.isFile }?.readBytes()
    }
}.getOrNull()

/** The picked image at [uri], at most 2048 px on its longer side, or null when it cannot be read. */
fun loadThumbnail(context: Context, uri: Uri): Bitmap? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let { decodeBitmap(it, 2048) }
}.getOrNull()

/** Saves the image under Pictures/AndCode; false when it could not be read or written. */
internal fun saveImage(context: Context, source: ChatImageSource): Boolean {
    val bytes = loadImageBytes(context, source) ?: return false
    val name = source.filename?.takeIf { it.isNotBlank() } ?: "image-${System.currentTimeMillis()}"
    return runCatching {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, source.mime)
            if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AndCode")
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        resolver.openOutputStream(uri)?.use { it.write(bytes) } != null
    }.getOrDefault(false)
}
