/*
 * Translates a SpeechState into the matching SpeechStatus and publishes it by overwriting the
 * flow's value.
 */
package app.audio

import kotlinx.coroutines.flow.MutableStateFlow

    suspend fun StateMapper(state: SpeechState, owner: MutableStateFlow<SpeechStatus>) {
        // The when is an expression, so it must cover every SpeechState case.
        val ui = when (state) {
            is IdleState -> SpeechStatus.IDLE
            is PreparingState -> SpeechStatus.PREPARING
            is SpeakingState -> SpeechStatus.SPEAKING
            is ErrorState -> SpeechStatus.FAILED
        }
        owner.value = ui
    }
