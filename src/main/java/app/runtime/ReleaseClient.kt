/*
 * Holds the HTTP client, the release endpoint and a JSON decoder that ignores unknown keys, plus
 * the expected digest format and the archive name for each ABI. install puts the latest release's
 * agy, for this ABI and with its digest checked, into a guest's /usr/local/bin.
 */
package app.runtime

import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

internal class ReleaseClient(
    val httpClient: OkHttpClient,
    val endpoint: HttpUrl,
) {
    val json = Json { ignoreUnknownKeys = true }

    init {
        // Plain HTTP is allowed only for loopback hosts; any other host throws
        // IllegalArgumentException at construction.
        require(endpoint.isHttps || endpoint.host in LOOPBACK_HOSTS) {
            "Antigravity release API must use HTTPS"
        }
    }

    fun install(abi: String, rootfs: File) {
        val name = ARCH_ASSETS[abi] ?: error("No Antigravity CLI is published for $abi")
        val release = json.parseToJsonElement(get(endpoint.toString()).decodeToString()).jsonObject
        val asset = json.decodeFromJsonElement(ListSerializer(ReleaseAssetSerializer), release["assets"] ?: error("The release lists no assets"))
            .firstOrNull { it.name == name } ?: error("The release has no $name")
        val digest = asset.digest?.takeIf { digestPattern.matches(it) } ?: error("$name has no valid sha256 digest")
        val archive = get(asset.browserDownloadUrl)
        val actual = "sha256:" + MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }
        check(actual == digest) { "$name does not match its digest" }
        val target = File(rootfs, "usr/local/bin/agy").apply { parentFile?.mkdirs() }
        TarArchiveInputStream(GZIPInputStream(archive.inputStream())).use { tar ->
            while (true) {
                val entry = tar.nextEntry ?: error("$name holds no agy")
                if (entry.isFile && entry.name.substringAfterLast('/') == "agy") {
                    target.outputStream().use { tar.copyTo(it) }
                    target.setExecutable(true, false)
                    return
                }
            }
        }
    }

    private fun get(url: String): ByteArray =
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "$url: HTTP ${response.code}" }
            response.body!!.bytes()
        }

    companion object {
        /**
         * Matches sha256: followed by exactly 64 lowercase hex characters; uppercase hex fails.
         */
        val digestPattern = Regex("^sha256:[a-f0-9]{64}$")
        val LOOPBACK_HOSTS = setOf("127.0.0.1", "localhost", "::1")
        val ARCH_ASSETS = mapOf(
            "arm64-v8a" to "agy_cli_linux_arm64.tar.gz",
            "x86_64" to "agy_cli_linux_x64.tar.gz",
        )
    }
}
