/*
 * Runs importFile for the uri and file on the IO dispatcher, then shows a short toast on the given
 * context saying whether the import worked or failed.
 */
package app.adb.discovery

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.dalvaro.andcode.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun FileImportToast(context: Context, uri: Uri, file: File) {
    val ok = withContext(Dispatchers.IO) { importFile(context, uri, file) }
    Toast.makeText(context, if (ok) R.string.immersive_terminal_import_done else R.string.immersive_terminal_import_failed, Toast.LENGTH_SHORT).show()
}
