/*
 * Writes a string to an existing named pipe (FIFO) without waiting for a reader, using Android's Os
 * system calls, and always closes the descriptor. A full pipe is waited on for at most 5 seconds.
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
            var offset = 0
            while (offset < bytes.size) {
                try {
                    offset += android.system.Os.write(fd, bytes, offset, bytes.size - offset)
                } catch (e: android.system.ErrnoException) {
                    if (e.errno != android.system.OsConstants.EAGAIN) throw e
                    // The pipe buffer is full; wait up to 5 seconds for the reader to make room.
                    val pollFd = android.system.StructPollfd().apply {
                        this.fd = fd
                        events = android.system.OsConstants.POLLOUT.toShort()
                    }
                    if (android.system.Os.poll(arrayOf(pollFd), 5_000) == 0) {
                        throw java.io.IOException("${file.name} is not being read")
                    }
                }
            }
        } finally {
            android.system.Os.close(fd)
        }
    }
}
