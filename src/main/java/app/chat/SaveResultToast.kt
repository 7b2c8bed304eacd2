/*
 * Saves an image and reports the result with a short toast.
 */
package app.chat

import android.content.Context
import android.widget.Toast
import com.dalvaro.andcode.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveResultToast(
    private val context: Context,
    private val handler: ChatImageSource,
) {

    suspend fun run() {
        // saveImage runs on the IO dispatcher. The toast is shown after withContext returns, back
        // on the caller's dispatcher.
        val saved = withContext(Dispatchers.IO) {
            saveImage(context, handler)
        }
        Toast.makeText(
            context,
            if (saved) R.string.saved else R.string.save_failed,
            Toast.LENGTH_SHORT,
        ).show()
    }
}
