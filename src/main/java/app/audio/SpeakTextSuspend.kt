/*
 * Speaks text and mirrors each engine state into the manager's status flow.
 */
package app.audio

import kotlinx.coroutines.flow.collectLatest

/**
 * API suspend-friendly en plus des StateFlow.
 */
suspend fun SpeechManager.speakText(text: String) {
    // collectLatest cancels mapping of an older state when a newer one arrives.
    engine.speak(text).collectLatest { state -> StateMapper(state, mutableState) }
}
