/*
 * What a tap on the voice settings' sample does: speak it, or stop the one playing.
 */
package app.audio

enum class SpeechAction { SPEAK, STOP }
