/*
 * The dictation state of a voice session that spans several recognition passes (the chat's voice
 * input, WakeWordSessionJob): TranscriptBuilder holds the committed text, the pending newest
 * partial segment, what partials and the last final result showed, and when the last partial came;
 * RetryTracker counts the passes that ended without any text heard.
 */
package app.audio

class TranscriptBuilder {
    var text: String = ""
    var pending: String = ""
    var partialText: String = ""
    var finalText: String = ""
    var lastPartialTime: Long? = null
    var errorMessage: String? = null

    fun now(): Long = android.os.SystemClock.elapsedRealtime()

    companion object {
        /** Lower case words of letters and digits, single-spaced: "Hello,  World!" -> "hello world". */
        fun normalized(text: String): String = text.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

        /** The words that are complete: the last one may still grow in the next partial result. */
        fun normalizedPrefix(text: String): String = normalized(text).substringBeforeLast(' ', "")

        /** A final result compared with what the partials showed. */
        fun normalizedFinal(text: String): String = normalized(text)
    }
}

class RetryTracker {
    /** Text was heard since the last count. */
    var hadText: Boolean = false
    /** Passes in a row that ended without text. */
    var attempts: Int = 0
    /** A pass has ended and is not counted yet. */
    var needsReset: Boolean = false
}
