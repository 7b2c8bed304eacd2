/*
 * Installs the on-device runtime under the app's files dir (baseDir = filesDir/runtime): reads the
 * download manifest (manifest.json under the download base, a LocalRuntimeArchitecture for each
 * Android ABI), downloads this ABI's root filesystem tarball and OpenCode binary, checks each
 * one's SHA-256, unpacks the tarball into environment/rootfs, puts the binary at the guest's
 * /usr/local/bin/opencode and records the version it reports in metadata.json. The preference
 * local_runtime_download_base points the downloads at another server than the app's own.
 */
package app.runtime

import android.content.Context
import app.platform.MultiAction
import app.preferences.PreferenceStore
import com.dalvaro.andcode.runtime.local.LocalRuntimeMetadata
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

class LocalRuntimeInstaller(
    val context: Context,
    val baseDir: File,
    val abi: String,
    val shellRunner: ShellCommandRunner,
    val agentInstructions: () -> Any?,
) {
    val json = Json { ignoreUnknownKeys = true }
    val httpClient: OkHttpClient = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()
    val environmentDir = File(baseDir, "environment")
    val rootfs = File(environmentDir, "rootfs")
    val metadataFile = File(baseDir, "metadata.json")

    fun metadata(): LocalRuntimeMetadata? = readMetadata(metadataFile.name)

    /** The installed guest, or null while the root filesystem or metadata.json is missing. */
    fun installedRuntime(): ProotProfile? =
        if (rootfs.isDirectory && metadataFile.isFile) profile() else null

    fun downloadBase(): String =
        PreferenceStore(context).prefs.getString(DOWNLOAD_BASE_KEY, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_DOWNLOAD_BASE

    fun architecture(): LocalRuntimeArchitecture {
        val request = Request.Builder().url(downloadBase().trimEnd('/') + "/manifest.json").build()
        val text = httpClient.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "Local runtime manifest request failed: HTTP ${response.code}" }
            response.body!!.string()
        }
        val manifest = json.decodeFromString(MapSerializer(String.serializer(), LocalRuntimeArchitecture.serializer()), text)
        return manifest[abi] ?: error("No local runtime is published for $abi")
    }

    fun install(providers: Set<String>, progress: (String) -> Unit): LocalRuntimeMetadata {
        val architecture = architecture()
        val downloads = File(baseDir, "downloads").apply { mkdirs() }
        progress("rootfs")
        val tarball = download(architecture.alpineUrl, architecture.alpineSha256, File(downloads, "rootfs.tar.gz"))
        val staging = File(environmentDir, "rootfs.partial")
        staging.deleteRecursively()
        unpack(tarball, staging)
        progress("opencode")
        download(architecture.openCodeUrl, architecture.openCodeSha256, File(staging, "usr/local/bin/opencode"))
            .setExecutable(true, false)
        if (ProviderKind.ANTIGRAVITY.name in providers) {
            progress("agy")
            ReleaseClient(httpClient, (downloadBase().trimEnd('/') + "/antigravity/releases/latest").toHttpUrl()).install(abi, staging)
        }
        rootfs.deleteRecursively()
        check(staging.renameTo(rootfs)) { "Could not move the Linux environment into place" }
        downloads.deleteRecursively()
        progress("version")
        val metadata = LocalRuntimeMetadata(readVersion(profile()), providers)
        metadataFile.writeText(json.encodeToString(LocalRuntimeMetadata.serializer(), metadata))
        return metadata
    }

    /**
     * Replaces the OpenCode binary with the manifest's when their digests differ: the new binary is
     * downloaded next to the live one and swapped in by MultiAction's update branch, which keeps the
     * old binary and metadata as the rollback pair (opencode.rollback, metadata.rollback.json).
     * Returns whether anything changed.
     */
    fun update(progress: (String) -> Unit): Boolean {
        val profile = installedRuntime() ?: error("The local runtime is not installed")
        recoverPendingUpdate()
        val architecture = architecture()
        val binary = binaryFile("opencode")
        if (sha256(binary.inputStream()).equals(architecture.openCodeSha256.trim(), ignoreCase = true)) return false
        progress("opencode")
        val candidate = download(architecture.openCodeUrl, architecture.openCodeSha256, binaryFile("opencode.candidate"))
        candidate.setExecutable(true, false)
        val current = metadata() ?: error("Local runtime metadata is invalid")
        val prepared = current.copy(version = readVersion(profile, candidate.name))
        MultiAction(this, SWAP_KIND, UpdateCandidate(candidate, prepared, VersionNormalizer.normalize(current.version))).invoke()
        return true
    }

    /**
     * Installs the full development tools (compilers, git, Node.js, Python) with the Linux
     * environment's package manager (apk, 15 min) and records them in metadata.json; nothing runs
     * when they are already there.
     */
    fun installFullDevelopmentTools(progress: (String) -> Unit): LocalRuntimeMetadata {
        val profile = installedRuntime() ?: error("The Linux environment is not installed")
        val current = metadata() ?: error("Local runtime metadata is invalid")
        if (current.hasFullDevelopmentTools()) return current
        progress("tools")
        val result = shellRunner.runInGuest(profile, "apk add --no-cache " + DEVELOPMENT_PACKAGES.joinToString(" "), 15 * 60_000L)
        check(result.exitCode == 0) { "The development tools were not installed (exit ${result.exitCode}): ${result.output.takeLast(2000)}" }
        val updated = current.copy(fullDevelopmentToolsInstalled = true)
        val staged = File(baseDir, "metadata.json.write")
        staged.writeText(json.encodeToString(LocalRuntimeMetadata.serializer(), updated))
        Files.move(staged.toPath(), metadataFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return updated
    }

    /** Swaps the binary and metadata with the rollback pair that update kept. */
    fun rollback() {
        recoverPendingUpdate()
        val binary = binaryFile("opencode")
        val rollbackBinary = binaryFile("opencode.rollback")
        val rollbackMetadata = runtimeFile("metadata.rollback.json")
        check(rollbackBinary.isFile && rollbackMetadata.isFile) { "No earlier OpenCode version to roll back to" }
        swapFiles(binary, rollbackBinary, binaryFile("opencode.swap"))
        swapFiles(metadataFile, rollbackMetadata, runtimeFile("metadata.swap.json"))
    }

    /** A file of the guest's /usr/local/bin, where the OpenCode binary and its update files live. */
    fun binaryFile(name: String): File = File(rootfs, "usr/local/bin/$name")

    /** A file of the runtime folder (metadata.json and the update's records). */
    fun runtimeFile(name: String): File = File(baseDir, name)

    fun readMetadata(name: String): LocalRuntimeMetadata? =
        runCatching { json.decodeFromString(LocalRuntimeMetadata.serializer(), runtimeFile(name).readText()) }.getOrNull()

    /** The version a binary of the guest's /usr/local/bin reports (its --version, 30 s). */
    val versionReader: (File) -> Any? = { file -> readVersion(profile(), file.name) }

    fun moveFile(from: File, to: File) {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Exchanges the two files through [through], which holds [first] while [second] takes its place. */
    fun swapFiles(first: File, second: File, through: File) {
        moveFile(first, through)
        moveFile(second, first)
        moveFile(through, second)
    }

    /**
     * Finishes or undoes a swap that update-transaction.json records: a swap cut short between its
     * moves is completed; when metadata.json then holds the new version the update stands (what is
     * left at the candidate paths becomes the rollback pair), otherwise the old binary goes back and
     * the earlier rollback pair is restored. The record is removed.
     */
    fun recoverPendingUpdate() {
        val record = runtimeFile("update-transaction.json")
        if (!record.isFile) return
        val transaction = json.decodeFromString(UpdateTransaction.serializer(), record.readText())
        val binary = binaryFile("opencode")
        val candidateBinary = binaryFile(transaction.candidateBinary)
        val candidateMetadata = runtimeFile(transaction.candidateMetadata)
        val rollbackBinary = binaryFile("opencode.rollback")
        val rollbackMetadata = runtimeFile("metadata.rollback.json")
        val previousBinary = binaryFile("opencode.rollback.previous")
        val previousMetadata = runtimeFile("metadata.rollback.previous.json")
        finishSwap(binary, candidateBinary, binaryFile("opencode.swap"))
        finishSwap(metadataFile, candidateMetadata, runtimeFile("metadata.swap.json"))
        val installed = metadata()?.version?.let(VersionNormalizer::normalize)
        if (installed == transaction.toVersion) {
            if (candidateBinary.isFile) moveFile(candidateBinary, rollbackBinary)
            if (candidateMetadata.isFile) moveFile(candidateMetadata, rollbackMetadata)
            deleteFiles(previousBinary, previousMetadata)
        } else {
            if (candidateBinary.isFile && runCatching { VersionNormalizer.normalize(versionReader(binary).toString()) }.getOrNull() == transaction.toVersion) {
                swapFiles(binary, candidateBinary, binaryFile("opencode.swap"))
            }
            deleteFiles(candidateMetadata)
            if (previousBinary.isFile && previousMetadata.isFile) {
                moveFile(previousBinary, rollbackBinary)
                moveFile(previousMetadata, rollbackMetadata)
            }
        }
        record.delete()
    }

    /** A swap stopped after its first move (only [through] and [second] exist) or its second (only [through] and [first]). */
    private fun finishSwap(first: File, second: File, through: File) {
        if (!through.isFile) return
        if (!first.isFile) moveFile(through, first) else if (!second.isFile) moveFile(through, second) else through.delete()
    }

    private fun profile() = ProotProfile(baseDir, rootfs, ToolchainResolver(context, baseDir, abi).resolve())

    /** Runs the guest's opencode --version (30 s), as the update check of the runtime does. */
    private fun readVersion(profile: ProotProfile, name: String = "opencode"): String {
        val result = shellRunner.runInGuest(profile, "/usr/local/bin/$name --version", 30_000L)
        check(result.exitCode == 0) { "OpenCode does not run in the Linux environment (exit ${result.exitCode}): ${result.output.takeLast(2000)}" }
        return result.output.trim().lineSequence().last().trim()
    }

    /** Writes the agent instructions as OpenCode's global rules (~/.config/opencode/AGENTS.md). */
    fun writeAgentInstructions(profile: ProotProfile) {
        val rules = File(profile.rootfs, "root/.config/opencode/AGENTS.md")
        val text = agentInstructions()?.toString().orEmpty()
        if (text.isBlank()) rules.delete() else rules.apply { parentFile?.mkdirs() }.writeText(text)
    }

    /** Removes the environment, metadata and leftovers; the workspace (the user's files) stays. */
    fun delete() {
        for (name in listOf("environment", "downloads", "proot-tmp", "logs")) File(baseDir, name).deleteRecursively()
        metadataFile.delete()
    }

    private fun download(url: String, sha256: String, target: File): File {
        target.parentFile?.mkdirs()
        val actual = httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "Download of ${target.name} failed: HTTP ${response.code}" }
            target.outputStream().use { out -> sha256(response.body!!.byteStream(), out) }
        }
        if (!actual.equals(sha256.trim(), ignoreCase = true)) {
            target.delete()
            throw IllegalStateException("SHA-256 mismatch for ${target.name}: expected $sha256, got $actual")
        }
        return target
    }

    /** The SHA-256 (lowercase hex) of what [input] holds, copying it to [copy] on the way. */
    private fun sha256(input: InputStream, copy: OutputStream? = null): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(1 shl 16)
        input.use {
            while (true) {
                val count = it.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
                copy?.write(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun unpack(tarball: File, destination: File) {
        val root = destination.toPath().toAbsolutePath().normalize()
        val realRoot = Files.createDirectories(root).toRealPath()
        TarArchiveInputStream(GZIPInputStream(tarball.inputStream().buffered())).use { tar ->
            while (true) {
                val entry = tar.nextEntry ?: break
                val name = entry.name.removePrefix("./").trimEnd('/')
                if (name.isEmpty()) continue
                val path = root.resolve(name).normalize()
                require(path.startsWith(root)) { "Archive entry outside the environment: ${entry.name}" }
                requireInside(realRoot, path)
                val file = path.toFile()
                when {
                    entry.isDirectory -> file.mkdirs()
                    entry.isSymbolicLink -> {
                        file.parentFile?.mkdirs()
                        Files.deleteIfExists(path)
                        Files.createSymbolicLink(path, Paths.get(entry.linkName))
                    }
                    entry.isLink -> {
                        val source = root.resolve(entry.linkName.removePrefix("./")).normalize()
                        require(source.startsWith(root) && source.toRealPath().startsWith(realRoot)) { "Archive link outside the environment: ${entry.name}" }
                        source.toFile().copyTo(file, overwrite = true)
                    }
                    else -> {
                        file.parentFile?.mkdirs()
                        if (Files.isSymbolicLink(path)) Files.delete(path)
                        file.outputStream().use { tar.copyTo(it) }
                    }
                }
                if (!Files.isSymbolicLink(path) && entry.mode and 0b001_000_000 != 0) file.setExecutable(true, false)
            }
        }
    }

    /** Requires the nearest existing folder above [path] to lie under [realRoot] once its links are followed. */
    private fun requireInside(realRoot: Path, path: Path) {
        var existing = path.parent
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) existing = existing.parent
        require(existing != null && existing.toRealPath().startsWith(realRoot)) { "Archive entry outside the environment: $path" }
    }

    companion object {
        /** MultiAction's kind for the binary swap (any kind past its own branches). */
        const val SWAP_KIND = 29

        fun deleteFiles(vararg files: File) {
            for (file in files) file.delete()
        }

        const val DOWNLOAD_BASE_KEY = "local_runtime_download_base"
        /** A placeholder for the release server; the preference DOWNLOAD_BASE_KEY sets the real one. */
        const val DEFAULT_DOWNLOAD_BASE = "https://downloads.example/andcode/local-runtime/"

        /** What the full development tools are, as the Linux environment's packages. */
        val DEVELOPMENT_PACKAGES = listOf("bash", "build-base", "git", "nodejs", "npm", "python3", "py3-pip", "curl")
    }
}
