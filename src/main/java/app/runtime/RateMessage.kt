/*
 * What RateTracker publishes: kind 1 a progress update, kind 2 the file the output now goes to,
 * kind 3 a reset.
 */
package app.runtime

import java.io.File

data class RateMessage(val outputFile: File?, val update: RateUpdate?, val kind: Int)

/** A count of [total] (null when unknown), with the measured rate per second. */
data class RateUpdate(val count: Long, val total: Long?, val ratePerSecond: Long)
