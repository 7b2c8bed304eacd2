/*
 * Reads the file into a LogSnapshot on the IO dispatcher, publishes it to fileState, and repeats
 * every second.
 */
package app.files

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Reads a log file snapshot once per second until the enclosing coroutine is cancelled,
 * pushing the latest snapshot into the shared state handle.
 */
class FilePoller(private val file: File) {

    suspend fun poll(fileState: ProduceStateScope<LogSnapshot?>) {
        // Publishes an empty snapshot before the first read completes.
        fileState.value = LogSnapshot("", null)
        while (fileState.isActive) {
            val snapshot = withContext(Dispatchers.IO) { read() }
            fileState.value = snapshot
            delay(1000L)
        }
    }

    /**
     * Any exception from readSnapshot becomes null, so an unreadable file publishes null instead
     * of ending the loop.
     */
    private fun read(): LogSnapshot? = runCatching { file.readSnapshot() }.getOrNull()
}
