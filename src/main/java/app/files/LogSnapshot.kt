package app.files

import app.runtime.PackageList

/** An immutable snapshot of the log file: its text and package list. */
data class LogSnapshot(val text: String, val packages: PackageList?)
