/*
 * The on-device speech language models (the wake word's): downloads a language's model archive,
 * reporting its progress, and unpacks it into filesDir/speech-models/<key>. Progress is the
 * downloaded share of the announced size (null while the size is unknown); a failed download
 * leaves the model as it was (missing). The model server is set by the system property speech.api (or the
 * environment variable SPEECH_API).
 */
package app.download

import android.content.Context
import app.language.LanguageDefaults
import app.language.LanguageModelStore
import app.language.LanguageSource
import app.language.ModelDownloading
import app.language.ModelMissing
import app.language.ModelReady
import app.language.ModelState
import app.language.VoiceSettings
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class DownloadService(
    context: Context,
    override val scope: CoroutineScope,
    private val client: OkHttpClient,
) : LanguageSource {
    /**
     * Each language's model lives in its own directory under this root, named by its key; the
     * download stages it in a sibling "<key>.partial" directory first.
     */
    private val root = File(context.filesDir, "speech-models")

    /**
     * A model counts as present only when its directory lists at least one entry; a missing
     * directory or an empty one both give false.
     */
    override val store: LanguageModelStore = object : LanguageModelStore {
        override fun fileFor(key: String): File = File(root, key)
        override fun exists(key: String): Boolean = fileFor(key).list()?.isNotEmpty() == true
    }

    /**
     * The first state marks every non-empty directory already under the root as ModelReady;
     * languages with no directory are simply absent from the map.
     */
    private val states = MutableStateFlow<Map<String, ModelState>>(
        root.list().orEmpty().filter { store.exists(it) }.associateWith { ModelReady },
    )
    override val state: StateFlow<Map<String, ModelState>> = states.asStateFlow()

    override var job: Job? = null

    /**
     * The map key comes from LanguageDefaults.keyFor, so a status set here and a download started
     * with that same key update the same entry.
     */
    override fun setStatus(language: VoiceSettings, status: ModelState) {
        states.update { it + (LanguageDefaults.keyFor(language) to status) }
    }

    override suspend fun download(language: VoiceSettings, key: String) = withContext(Dispatchers.IO) {
        // Progress starts at null, which stands for an unknown size, until the first bytes are
        // read.
        states.update { it + (key to ModelDownloading(null)) }
        val target = store.fileFor(key)
        val partial = File(root, "$key.partial")
        try {
            val base = System.getProperty("speech.api") ?: System.getenv("SPEECH_API")
                ?: throw IOException("No speech model server is set")
            val url = base.toHttpUrl().newBuilder().addPathSegments("v1/models").addPathSegment("${language.id}.zip").build()
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Model download failed: HTTP ${response.code}")
                val body = response.body!!
                // A content length of zero or less, or -1 when the server sends none, leaves total
                // null, so progress stays null for the whole download.
                val total = body.contentLength().takeIf { it > 0L }
                // Any leftover staging directory from an earlier attempt is wiped, so entries from
                // two archives never mix.
                partial.deleteRecursively()
                partial.mkdirs()
                var done = 0L
                val counted = object : java.io.FilterInputStream(body.byteStream()) {
                    // Bytes are counted as they leave the network stream, before unzipping. With
                    // total 2,000,000 and 500,000 read, progress is 0.25; coerceIn keeps it at
                    // most 1 if the body runs past the announced size.
                    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { n ->
                        if (n > 0) {
                            done += n
                            states.update { it + (key to ModelDownloading(total?.let { t -> (done.toFloat() / t).coerceIn(0f, 1f) })) }
                        }
                    }
                }
                ZipInputStream(counted).use { zip ->
                    generateSequence { zip.nextEntry }.forEach { entry ->
                        coroutineContext.ensureActive()
                        val file = File(partial, entry.name)
                        // An entry whose resolved path falls outside the staging directory (for
                        // example "../x") aborts the whole download rather than being written.
                        if (file.canonicalPath != partial.canonicalPath &&
                            !file.canonicalPath.startsWith(partial.canonicalPath + File.separator)
                        ) throw IOException("The model archive holds an invalid entry")
                        if (entry.isDirectory) file.mkdirs() else {
                            file.parentFile?.mkdirs()
                            file.outputStream().use { zip.copyTo(it) }
                        }
                    }
                }
            }
            if (partial.list().isNullOrEmpty()) throw IOException("The model archive is empty")
            // The old model is removed before the rename. If the rename then fails, the catch
            // finds no model and reports ModelMissing.
            target.deleteRecursively()
            if (!partial.renameTo(target)) throw IOException("The model could not be stored")
            states.update { it + (key to ModelReady) }
        } catch (error: Exception) {
            // The state is the outcome: a failed download leaves the model as it was.
            partial.deleteRecursively()
            states.update { it + (key to if (store.exists(key)) ModelReady else ModelMissing) }
            // Cancellation is rethrown after the cleanup so the caller's coroutine still ends as
            // cancelled; every other failure ends here with only the state telling of it.
            if (error is CancellationException) throw error
        }
    }
}
