/*
 * The user's startup commands, run in the guest each time the local runtime has started: an entry
 * whose check command succeeds (exit code 0) is already done and is skipped, any other runs its
 * command. The entries are stored as a JSON list of StartupCommandEntry under the preference
 * startup_commands; each run's output is appended to logs/startup-commands.log.
 */
package app.runtime

import android.content.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

class StartupCommands(private val prefs: SharedPreferences, private val runner: ShellCommandRunner) {
    fun entries(): List<StartupCommandEntry> {
        val stored = prefs.getString(KEY, null) ?: return emptyList()
        return runCatching { Json.decodeFromString(ListSerializer(StartupCommandEntry.serializer()), stored) }.getOrDefault(emptyList())
    }

    fun run(profile: ProotProfile) {
        val log = File(profile.rootDir, "logs/startup-commands.log").apply { parentFile?.mkdirs() }
        for (entry in entries()) {
            if (entry.command.isBlank()) continue
            val check = entry.checkCommand
            if (!check.isNullOrBlank() && runner.runInGuest(profile, check, TIMEOUT_MS).exitCode == 0) continue
            val result = runner.runInGuest(profile, entry.command, TIMEOUT_MS)
            log.appendText("$ ${entry.command}\n${result.output}[exit ${result.exitCode}]\n")
        }
    }

    companion object {
        const val KEY = "startup_commands"
        const val TIMEOUT_MS = 10 * 60_000L
    }
}
