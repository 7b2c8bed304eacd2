/*
 * Pairs a prompt attachment with its optional bitmap preview.
 */
package app.ui2

import android.graphics.Bitmap
import com.dalvaro.andcode.core.api.PromptAttachment

data class PreparedAttachment(
    val attachment: PromptAttachment,
    val preview: Bitmap?
)
