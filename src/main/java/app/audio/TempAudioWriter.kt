/*
 * Writes the audio bytes to a new tts-*.mp3 temp file in the context's cache directory and returns
 * that file.
 */
package app.audio

import java.io.File

internal suspend fun TempAudioWriter(
    owner: TtsClient,
    audioBytes: ByteArray,
): File =
    File.createTempFile(
        "tts-",
        ".mp3",
        owner.context.cacheDir,
    ).also { it.writeBytes(audioBytes) }
