package app.sync

/**
 * File-private function object returning current wall-clock milliseconds when invoked.
 */
private object CurrentTimeMillis : () -> Long {
        override fun invoke(): Long = System.currentTimeMillis()
    }
