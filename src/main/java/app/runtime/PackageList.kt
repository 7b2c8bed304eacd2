/*
 * What the package manager's log tells of an install (LogSnapshot): how many packages it
 * installs, and the packages unpacked and set up so far, in the log's order.
 */
package app.runtime

data class PackageList(val total: Int?, val unpacked: List<String>, val setUp: List<String>)
