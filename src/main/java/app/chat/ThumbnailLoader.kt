/*
 * Runs a thumbnail load for every URI, moving each load onto the IO dispatcher and calling back on
 * the caller's context.
 */
package app.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads each thumbnail off the main thread and reports it, or falls back when none could be loaded.
suspend fun ThumbnailLoader(context: Context, onBitmap: (Bitmap) -> Unit, onFallback: () -> Unit, uris: List<Uri>) {
    // URIs are processed one after another in list order, and an empty list triggers no callback.
    uris.forEach { uri ->
        val thumbnail = withContext(Dispatchers.IO) {
            loadThumbnail(context, uri)
        }
        // Exactly one callback fires per URI, with null leading to onFallback.
        if (thumbnail != null) {
            onBitmap.invoke(thumbnail)
        } else {
            onFallback.invoke()
        }
    }
}
