/*
 * Reaches an app object through a context: kind 2 is the store of the on-device speech models
 * (the app's download service keeps them), which the voice settings page hands to its model
 * actions.
 */
package app.chat

import android.content.Context
import com.dalvaro.andcode.AndCodeApplication

class ContextCallback(private val context: Context, private val kind: Int) : ModelStore {
    override fun invoke(): Any? = (context.applicationContext as AndCodeApplication).downloadService.store
}
