/*
 * The states one spoken prompt goes through (SpeechEngineHolder.speak), and the status the
 * settings preview shows for them (StateMapper).
 */
package app.audio

sealed interface SpeechState

data object IdleState : SpeechState

data object PreparingState : SpeechState

data object SpeakingState : SpeechState

enum class SpeechStatus { IDLE, PREPARING, SPEAKING, FAILED }
