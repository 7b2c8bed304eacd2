/*
 * Walks the clip items in order, dropping items without a URI or with a non-content scheme before
 * asking the resolver for each type.
 */
package app.chat

import android.content.ClipData
import android.content.ContentResolver
import android.net.Uri

/**
 * Filters clipboard items to find image URIs.
 *
 * Returns the `content` URIs of all clip items whose MIME type starts with "image/".
 * A URI whose type lookup fails is skipped.
 */
internal class ClipImageFilter(
    private val clipData: ClipData,
    private val contentResolver: ContentResolver,
) {
    fun filter(): List<Uri> =
        (0 until clipData.itemCount)
            .mapNotNull { clipData.getItemAt(it).uri }
            .filter { it.scheme == "content" }
            .filter {
                // An exception from getType, like a null type, excludes that URI instead of
                // aborting the whole scan.
                runCatching {
                    contentResolver
                        .getType(it)
                        ?.startsWith("image/")
                        ?: false
                }.getOrDefault(false)
            }
}
