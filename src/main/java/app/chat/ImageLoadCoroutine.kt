/*
 * Runs loadBitmap on the IO dispatcher, then writes the result after withContext returns, so
 * the state is set on the caller's context rather than on an IO thread.
 */
package app.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the preview of [chatImageSource] and publishes it, paired with `true`, into the given state.
 */
internal class ImageLoadCoroutine(
    private val context: Context,
    private val chatImageSource: ChatImageSource,
) {
    suspend fun load(imagePreview: MutableState<Pair<Boolean, Bitmap?>?>) {
        // Run image loading on IO dispatcher
        val loadedBitmap =
            withContext(Dispatchers.IO) {
                chatImageSource.loadBitmap(context)
            }

        // The first value is always true here, even when the bitmap is null, so a finished load
        // without a bitmap still differs from a null state value.
        imagePreview.value = true to loadedBitmap
    }
}
