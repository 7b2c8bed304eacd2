/*
 * Runs a command-line tool inside a proot environment and turns its output into data: mode 0 lists
 * models, and any other mode reads usage limits. Both branches build the command with
 * ProotCommands, add the proot environment plus proxy variables, read stdout with a timeout
 * through ProcessRunner, then give the process five more seconds to exit. Only exit code 0 leads
 * to parsing. A read that returns null, or a process still running after the wait, is destroyed
 * through CommandRunner.
 */
package app.runtime

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * mode selects the branch in invoke, and context supplies filesDir and the proxy settings for both
 * branches.
 */
class CliProbe(
    val context: CommandRunner,
    val profile: ProotProfile,
    val workingDir: File,
    val mode: Int
) : () -> Any? {

    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                val filesDir = context.filesDir
                // Stderr is appended to this log rather than read, so it never mixes with the
                // model lines on stdout.
                val errorLog = File(filesDir, "logs/agy-stderr.log")
                errorLog.parentFile?.mkdirs()
                val builder = ProcessRunner.configure(
                    ProcessBuilder(
                        ProotCommands.buildCommand(profile, workingDir.absolutePath, listOf(CommandRunner.AGY_PATH, "models"), "/workspace")
                    ).redirectError(ProcessBuilder.Redirect.appendTo(errorLog))
                )
                // The directory is passed to buildEnvironment, and mkdirs ensures it exists before
                // the process starts.
                val prootTmp = File(filesDir, "proot-tmp").also { it.mkdirs() }
                builder.environment().putAll(
                    ProotCommands.environment(profile, prootTmp, "/root") + context.proxyEnvironment()
                )
                val process = builder.start()
                val completed = ProcessRunner.readOutput(process, 45_000L)
                var models: List<Any?> = emptyList()
                if (completed != null && process.waitFor(5L, TimeUnit.SECONDS)) {
                    if (process.exitValue() == 0) {
                        // Each stdout line is trimmed, empty ones are dropped and the rest sorted
                        // alphabetically. A non-zero exit leaves the list empty and does not
                        // destroy the process.
                        models = completed.lineSequence()
                            .map(TrimStringFunction)
                            .filter(NotEmptyPredicate)
                            .sortedWith(String.CASE_INSENSITIVE_ORDER)
                            .toList()
                    }
                } else {
                    CommandRunner.destroyProcess(process)
                }
                return models
            }

            else -> {
                // The usage query keeps stderr separate, so only stdout reaches the JSON parser.
                val builder = ProcessRunner.configure(
                    ProcessBuilder(
                        ProotCommands.buildCommand(
                            profile,
                            workingDir.absolutePath,
                            listOf(CommandRunner.AGY_PATH, "--output-format", "json", "--print", "/usage"),
                            "/workspace"
                        )
                    ).redirectErrorStream(false)
                )
                val prootTmp = File(context.filesDir, "proot-tmp").also { it.mkdirs() }
                builder.environment().putAll(
                    ProotCommands.environment(profile, prootTmp, "/root") + context.proxyEnvironment()
                )
                val process = builder.start()
                val completed = ProcessRunner.readOutput(process, 30_000L)
                if (completed != null && process.waitFor(5L, TimeUnit.SECONDS)) {
                    if (process.exitValue() == 0) {
                        // The timestamp is taken once, after the process has exited, and every
                        // group returned shares it.
                        val currentTimeMillis = System.currentTimeMillis()
                        val json = ConfigJson.json
                        val trimmed = completed.trim()
                        var root: JsonObject? = null
                        if (trimmed.isNotEmpty()) {
                            // Malformed JSON or a top level that is not an object yields null
                            // instead of throwing.
                            root = runCatching { json.parseToJsonElement(trimmed).jsonObject }.getOrNull()
                            if (root == null) {
                                // The whole output is not one JSON object: take the first line that is.
                                for (line in trimmed.lineSequence().map(TrimStringFunction).filter { it.startsWith("{") }) {
                                    root = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull()
                                    if (root != null) break
                                }
                            }
                        }
                        // Expected shape is command.data.groups[].buckets[], where each bucket has
                        // window, remaining_fraction and reset_time. Any missing or wrongly typed
                        // level ends in a null result.
                        val command = root?.get("command") as? JsonObject
                        val data = command?.get("data") as? JsonObject
                        val groups = data?.get("groups") as? JsonArray
                        if (groups != null) {
                            val list = ArrayList<UsageLimitGroup>()
                            for (element in groups) {
                                val group = element as? JsonObject
                                var usage: UsageLimitGroup? = null
                                if (group != null) {
                                    // Groups without a non-blank name or without a buckets array
                                    // are skipped.
                                    val name = ConfigJson.getString(group, "name")?.takeUnless { it.isBlank() }
                                    if (name != null) {
                                        val buckets = group["buckets"] as? JsonArray
                                        if (buckets != null) {
                                            var fiveHour: UsageLimitWindow? = null
                                            var sevenDay: UsageLimitWindow? = null
                                            for (bucketElement in buckets) {
                                                val bucket = bucketElement as? JsonObject ?: continue
                                                // A bucket whose remaining_fraction is absent or not
                                                // numeric is skipped. Reading content also accepts a
                                                // number written as a quoted string.
                                                val remaining = (bucket["remaining_fraction"] as? JsonPrimitive)
                                                    ?.content?.toDoubleOrNull() ?: continue
                                                // Example: remaining 0.25 gives 75.0. Values above 1
                                                // or below 0 are clamped, so 1.2 gives 0.0.
                                                val usedPercent =
                                                    ((1.0 - remaining) * 100.0).toFloat().coerceIn(0.0f, 100.0f)
                                                val resetText = ConfigJson.getString(bucket, "reset_time")?.trim() ?: ""
                                                var resetAt: Long? = null
                                                if (resetText.isNotEmpty()) {
                                                    // reset_time is parsed as an ISO-8601 instant.
                                                    // Unparseable text, or an epoch second at or before
                                                    // zero, leaves resetAt null.
                                                    resetAt = runCatching { Instant.parse(resetText).epochSecond }.getOrNull()
                                                    if (resetAt == null || resetAt <= 0L) {
                                                        resetAt = null
                                                    }
                                                }
                                                val window = UsageLimitWindow(usedPercent, resetAt)
                                                // Window names match case-insensitively, and an
                                                // unknown window drops the bucket. A later bucket
                                                // for the same window replaces an earlier one.
                                                when (ConfigJson.getString(bucket, "window")?.lowercase(Locale.ROOT)) {
                                                    "five_hour", "5h" -> fiveHour = window
                                                    "seven_day", "weekly", "7d" -> sevenDay = window
                                                }
                                            }
                                            // A group is kept only if at least one recognised
                                            // window was found.
                                            if (fiveHour != null || sevenDay != null) {
                                                val lower = name.lowercase(Locale.ROOT)
                                                // Slug example: "Pro Plan (Beta)" lowercases to "pro
                                                // plan (beta)". Each non-alphanumeric run becomes a
                                                // dash, giving "pro-plan-beta-", and trimming the
                                                // dashes gives "pro-plan-beta".
                                                val slug = Pattern.compile("[^a-z0-9]+").matcher(lower).replaceAll("-")
                                                    .trim('-')
                                                usage = UsageLimitGroup(slug, name, fiveHour, sevenDay)
                                            }
                                        }
                                    }
                                }
                                if (usage != null) {
                                    list.add(usage)
                                }
                            }
                            // An empty group list returns null, the same as a failed run.
                            if (list.isNotEmpty()) {
                                return AntigravityCompanion(list, currentTimeMillis)
                            }
                        }
                    }
                } else {
                    CommandRunner.destroyProcess(process)
                }
                return null
            }
        }
    }
}
