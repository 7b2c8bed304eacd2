/*
 * Suspends until engine.initialization completes and returns the result it awaits.
 */
package app.audio

suspend fun StateObserver(engine: AndroidSpeechEngine) = engine.initialization.await()
