/*
 * Reads an entry list stored inside a speech model's folder (loadLanguageFile): the first word of
 * each line of the named file; none when the file is missing.
 */
package app.settings2

import java.io.File

internal fun File.readLanguageEntries(fileName: String): List<String> =
    File(this, fileName).takeIf { it.isFile }?.readLines()?.mapNotNull { line -> line.trim().substringBefore(' ').takeIf { it.isNotEmpty() } }.orEmpty()
