/*
 * Encodes the bitmap on the IO dispatcher, then adds the attachment and its bitmap preview to the
 * view model. When encoding fails, nothing is added and no error is reported.
 */
package app.ui2

import android.content.Context
import android.graphics.Bitmap

import app.chat.ChatSessionViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun attachImageJob(
    context: Context,
    bitmap: Bitmap,
    viewModel: ChatSessionViewModel,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            bitmapAttachmentBuilder(context, bitmap)
        }
    }.onSuccess { attachment ->
        viewModel.addAttachmentPreview(attachment, bitmap)
    }
}
