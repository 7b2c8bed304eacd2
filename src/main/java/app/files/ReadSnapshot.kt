/*
 * Reads a log file into a LogSnapshot (FilePoller): its text, and the packages its package
 * manager lines name (AptPatterns), or null when it has none.
 */
package app.files

import app.runtime.AptPatterns
import app.runtime.PackageList
import java.io.File

fun File.readSnapshot(): LogSnapshot {
    val text = readText()
    var total: Int? = null
    val unpacked = ArrayList<String>()
    val setUp = ArrayList<String>()
    for (line in text.lineSequence()) {
        AptPatterns.newlyInstalledPattern.find(line)?.let { total = it.groupValues[1].toInt() }
        AptPatterns.unpackingPattern.find(line)?.let { unpacked += it.groupValues[1] }
        AptPatterns.settingUpPattern.find(line)?.let { setUp += it.groupValues[1] }
    }
    val packages = if (total == null && unpacked.isEmpty() && setUp.isEmpty()) null else PackageList(total, unpacked, setUp)
    return LogSnapshot(text, packages)
}
