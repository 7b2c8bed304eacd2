/*
 * Holds an image's URL and MIME type, plus an optional filename and an optional decoded preview
 * bitmap.
 */
package app.chat

import android.graphics.Bitmap

internal data class ChatImageSource(
    val url: String,
    val mime: String,
    val filename: String? = null,
    val preview: Bitmap? = null,
)
