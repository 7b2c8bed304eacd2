/*
 * An installed text-to-speech engine as the voice settings list it: its package, which the Android
 * engine setting stores, and its label; the list is ordered by label, ignoring case, then package.
 */
package app.audio

data class TtsEngineInfo(val packageName: String, val label: String)

class TtsEngineComparator : Comparator<TtsEngineInfo> {
    override fun compare(a: TtsEngineInfo, b: TtsEngineInfo): Int =
        a.label.compareTo(b.label, ignoreCase = true).takeIf { it != 0 } ?: a.packageName.compareTo(b.packageName)
}
