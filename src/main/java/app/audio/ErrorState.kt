/*
 * Carries the failure message of a speech attempt as a SpeechState.
 */
package app.audio

/**
 * Etat d’erreur
 */
data class ErrorState(val message: String) : SpeechState {
    override fun toString(): String = "Error(message=$message)"
}
