/*
 * Immutable TextToSpeech settings whose rate and pitch are checked when the object is built.
 */
package app.audio

import java.util.Locale

/** Android TextToSpeech settings and optional engine package selection. */
data class AndroidSpeechConfig(
    val enginePackage: String? = null,
    val locale: Locale = Locale.getDefault(),
    val speechRate: Float = 1f,
    val pitch: Float = 1f,
) : SpeechEngineConfig {
    /**
     * A zero or negative rate or pitch throws IllegalArgumentException, so every instance holds
     * positive values.
     */
    init {
        require(speechRate > 0f) { "Speech rate must be positive" }
        require(pitch > 0f) { "Pitch must be positive" }
    }

    override fun toString(): String =
        "Android(enginePackage=$enginePackage, locale=$locale, speechRate=$speechRate, pitch=$pitch)"
}
