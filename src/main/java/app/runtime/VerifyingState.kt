/*
 * Session state that carries a transcript and prints it in toString.
 */
package app.runtime

data class VerifyingState(
    val transcript: String,
) : SessionState2 {
    override fun toString(): String = "Verifying(transcript=$transcript)"
}
