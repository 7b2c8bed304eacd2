/*
 * Sets a file's permission bits with Os.chmod on its absolute path, and exposes one shared
 * instance.
 */
package app.runtime

import android.system.Os
import java.io.File

class ChmodFunction : (File, Int) -> Unit {
  override fun invoke(p1: File, p2: Int) {
      Os.chmod(p1.absolutePath, p2)
    }
companion object {
  val chmodReference = ChmodFunction()
}
}
