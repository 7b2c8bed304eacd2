/*
 * Test harness: the GitHub stand-in (stubs/github/server.py) on a free loopback port with a
 * temporary state folder and the accounts given, the app pointed at it through the github.api /
 * github.web settings. As a JUnit class rule:
 *   companion object { @get:ClassRule @JvmStatic val github = GitHubServer("octocat") }
 * approve(userCode, login) is the user's answer on the device page; signIn(login) runs the whole
 * device flow for a token; createRepo / pushBranch / openPullRequest / mergePullRequest set up
 * what the app then reads, through the stub's REST API and git over HTTP.
 */
package com.dalvaro.andcode.testing

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.rules.ExternalResource

class GitHubServer(private vararg val logins: String) : ExternalResource(), AutoCloseable {
    lateinit var url: String
        private set
    private lateinit var root: File
    private var process: Process? = null

    public override fun before() = start()

    public override fun after() = close()

    fun start() {
        root = Files.createTempDirectory("github-stub").toFile()
        val log = File(root, "github.log")
        val command = mutableListOf("python3", File(OpenCodeServer.STUBS, "github/server.py").path, "--port", "0",
            "--state", File(root, "state").path, "--interval", "1")
        logins.forEach { command += listOf("--user", it) }
        process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start()
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (true) {
            val up = UP.find(log.readText())
            if (up != null) { url = up.groupValues[1]; break }
            check(process!!.isAlive && System.nanoTime() < deadline) { "github stub did not start:\n${log.readText()}" }
            Thread.sleep(50)
        }
        System.setProperty("github.api", url)
        System.setProperty("github.web", url)
    }

    override fun close() {
        System.clearProperty("github.api")
        System.clearProperty("github.web")
        process?.destroy()
        process?.waitFor(10, TimeUnit.SECONDS)
        if (::root.isInitialized) root.deleteRecursively()
    }

    /** The user enters [userCode] on the device page and authorizes the device as [login]. */
    fun approve(userCode: String, login: String) = answer(userCode, login, "approve")

    /** The user enters [userCode] on the device page and cancels. */
    fun deny(userCode: String) = answer(userCode, logins.first().substringBefore(':'), "deny")

    private fun answer(userCode: String, login: String, action: String) {
        val status = call("POST", "/login/device", null, "user_code=${enc(userCode)}&login=${enc(login)}&action=$action",
            "application/x-www-form-urlencoded").first
        check(status == 200) { "$action of $userCode failed: $status" }
    }

    /** A token for [login] through the device flow, as any client gets one. */
    fun signIn(login: String): String {
        val code = JSONObject(form("/login/device/code", "client_id=test&scope=repo"))
        approve(code.getString("user_code"), login)
        while (true) {
            Thread.sleep(1100)
            val reply = JSONObject(form("/login/oauth/access_token",
                "client_id=test&device_code=${code.getString("device_code")}&grant_type=urn:ietf:params:oauth:grant-type:device_code"))
            if (reply.has("access_token")) return reply.getString("access_token")
            check(reply.getString("error") == "authorization_pending") { reply.toString() }
        }
    }

    fun createRepo(token: String, name: String, private: Boolean = false): JSONObject =
        JSONObject(api("POST", "/user/repos", token, JSONObject().put("name", name).put("private", private).put("auto_init", true)))

    /** Clones owner/repo, commits [files] on a new [branch] and pushes it. */
    fun pushBranch(token: String, fullName: String, branch: String, files: Map<String, String>) {
        val dir = Files.createTempDirectory(root.toPath(), "clone").toFile()
        val remote = url.replace("http://", "http://x:$token@") + "/$fullName.git"
        git(root, "clone", "-q", remote, dir.path)
        git(dir, "checkout", "-q", "-b", branch)
        files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text) }
        git(dir, "add", ".")
        git(dir, "-c", "user.name=dev", "-c", "user.email=dev@localhost", "-c", "commit.gpgsign=false", "commit", "-q", "-m", "change on $branch")
        git(dir, "push", "-q", "origin", branch)
    }

    fun openPullRequest(token: String, fullName: String, head: String, base: String = "main"): Int =
        JSONObject(api("POST", "/repos/$fullName/pulls", token, JSONObject().put("title", "Work on $head").put("head", head).put("base", base)))
            .getInt("number")

    fun mergePullRequest(token: String, fullName: String, number: Int) {
        api("PUT", "/repos/$fullName/pulls/$number/merge", token, JSONObject())
    }

    private fun api(method: String, path: String, token: String, body: JSONObject): String {
        val (status, text) = call(method, path, token, body.toString(), "application/json")
        check(status in 200..299) { "$method $path: $status $text" }
        return text
    }

    private fun form(path: String, body: String): String =
        call("POST", path, null, body, "application/x-www-form-urlencoded", json = true).second

    private fun call(method: String, path: String, token: String?, body: String, type: String, json: Boolean = false): Pair<Int, String> {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = true
        c.setRequestProperty("Content-Type", type)
        if (json) c.setRequestProperty("Accept", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toByteArray()) }
        val status = c.responseCode
        val text = (if (status < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        c.disconnect()
        return status to text
    }

    private fun git(dir: File, vararg args: String) {
        val p = ProcessBuilder(listOf("git") + args).directory(dir).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "git ${args.first()} failed:\n$out" }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private companion object {
        val UP = Regex("github stub listening on (http://127\\.0\\.0\\.1:\\d+)")
    }
}
