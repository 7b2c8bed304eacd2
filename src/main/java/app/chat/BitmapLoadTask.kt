/*
 * Reads the source's bytes on the IO dispatcher and decodes them, returning preview whenever
 * either step yields null.
 */
package app.chat

import android.content.Context
import android.graphics.Bitmap
import app.runtime.decodeBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatImageSource.loadBitmap(context: Context): Bitmap? {
    val bytes = withContext(Dispatchers.IO) { loadImageBytes(context, this@loadBitmap) } ?: return preview
    return decodeBitmap(bytes, 4096) ?: preview
}
