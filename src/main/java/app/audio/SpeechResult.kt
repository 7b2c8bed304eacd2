/*
 * What one speech-recognition pass reports (SpeechListener.recognize): ready, speech started and
 * ended, partial and final text, or an error with SpeechRecognizer's error code (null when the
 * recognizer could not be started at all). ErrorAction is what a listening loop does after a pass:
 * listen again, finish with what it has, or stop and report.
 */
package app.audio

sealed interface SpeechResult

data object SpeechReady : SpeechResult

data object SpeechStarted : SpeechResult

data object SpeechEnded : SpeechResult

data class PartialResult(val text: String) : SpeechResult

data class FinalResult(val text: String) : SpeechResult

data class SpeechError(val code: Int?, val message: String) : SpeechResult

enum class ErrorAction { RESTART, FINISH, REPORT }

typealias ListenResult = ErrorAction
