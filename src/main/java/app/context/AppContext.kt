/*
 * The app's Android context as the runtimes use it: its resources, and the text shown for a
 * failure that carries no message of its own.
 */
package app.context

import android.content.Context
import android.content.res.Resources
import com.dalvaro.andcode.R

class AppContext(val context: Context) {
    val resources: Resources get() = context.resources

    fun unknownError(): String = context.getString(R.string.unknown_error)
}
