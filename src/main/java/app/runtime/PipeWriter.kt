/*
 * Writes a string to an existing named pipe (FIFO) without blocking, using Android's Os system
 * calls, and always closes the descriptor.
 */
package app.runtime

import java.io.File

internal class PipeWriter : (File, String) -> Unit {
    override fun invoke(file: File, text: String) {
        // O_NOFOLLOW makes the open fail on a symbolic link, and O_NONBLOCK makes it fail instead
        // of waiting when no reader has the FIFO open.
        val fd = android.system.Os.open(
            file.path,
            android.system.OsConstants.O_WRONLY or
                android.system.OsConstants.O_NONBLOCK or
                android.system.OsConstants.O_NOFOLLOW,
            0,
        )
        try {
            // Rejects regular files and any other non-FIFO target after opening; the finally block
            // still closes the descriptor.
            if (!android.system.OsConstants.S_ISFIFO(android.system.Os.fstat(fd).st_mode)) {
                throw java.io.IOException("${file.name} is not a pipe")
            }
            val bytes = text.toByteArray()
            android.system.Os.write(fd, bytes, 0, bytes.size)
        } finally {
            android.system.Os.close(fd)
        }
    }
}
