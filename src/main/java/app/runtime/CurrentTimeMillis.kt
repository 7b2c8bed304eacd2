/*
 * Supplies wall-clock milliseconds and exposes one shared instance.
 */
package app.runtime

class CurrentTimeMillis : () -> Long {
  override fun invoke(): Long =
      System.currentTimeMillis()
companion object {
  val currentTimeMillisReference = CurrentTimeMillis()
}
}
