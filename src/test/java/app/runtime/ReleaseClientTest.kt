package app.runtime

import com.dalvaro.andcode.runtime.local.LocalRuntimeServiceTest
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Antigravity CLI's release, as ReleaseClient reads it, from the release stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReleaseClientTest {
    @Test
    fun theReleaseHasThisArchitecturesAssetWithItsDigest() {
        val build = ProcessBuilder("bash", "stubs/release/build.sh", "--if-absent").inheritIO().start()
        check(build.waitFor() == 0)
        val abi = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "arm64-v8a" else "x86_64"
        LocalRuntimeServiceTest.ReleaseServer(File("stubs/release/build")).use { server ->
            val client = ReleaseClient(OkHttpClient(), (server.url + "/antigravity/releases/latest").toHttpUrl())
            val release = client.httpClient.newCall(Request.Builder().url(client.endpoint).build()).execute().use { it.body!!.string() }
            val assets = client.json.decodeFromJsonElement(ListSerializer(ReleaseAssetSerializer), client.json.parseToJsonElement(release).jsonObject["assets"]!!)
            val asset = assets.single { it.name == ReleaseClient.ARCH_ASSETS[abi] }
            assertTrue(asset.digest!!, ReleaseClient.digestPattern.matches(asset.digest!!))
            val bytes = client.httpClient.newCall(Request.Builder().url(asset.browserDownloadUrl).build()).execute().use { it.body!!.bytes() }
            assertEquals(asset.size, bytes.size.toLong())
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            assertEquals(asset.digest, "sha256:$sha")
        }
        // plain HTTP only to this device
        assertThrows(IllegalArgumentException::class.java) { ReleaseClient(OkHttpClient(), "http://releases.example/latest".toHttpUrl()) }
    }
}
