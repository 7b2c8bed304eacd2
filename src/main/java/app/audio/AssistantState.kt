/*
 * Where the assistant stands in a conversation: what the voice overlay shows (listening, waiting
 * for the agent, speaking its answer, asking for a permission, failed) and what the chat shows for
 * an agent's run. The voice session calls it VoiceState.
 */
package app.audio

enum class AssistantState { IDLE, LISTENING, THINKING, SPEAKING, PERMISSION, WAITING, RUNNING, ERROR }

typealias VoiceState = AssistantState
