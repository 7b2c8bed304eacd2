package com.dalvaro.andcode.testing

import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test

class OpenCodeServerTest {
    companion object {
        @get:ClassRule @JvmStatic val server = OpenCodeServer()
    }

    @Test fun servesHealthWithThePinnedVersion() {
        val pinned = Regex("\"opencode-ai\": \"([^\"]+)\"")
            .find(File(OpenCodeServer.STUBS, "opencode/package.json").readText())!!.groupValues[1]
        val response = OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "global/health").build()).execute()
        assertEquals(200, response.code)
        assertEquals("{\"healthy\":true,\"version\":\"$pinned\"}", response.body!!.string())
    }
}
