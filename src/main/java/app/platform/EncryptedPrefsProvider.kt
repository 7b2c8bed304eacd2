/*
 * Returns SharedPreferences for a name, first looking the name up in the shared cache's entries
 * and otherwise opening encrypted preferences with recovery steps that grow stronger each time.
 * The whole lookup and recovery runs while holding the cache's monitor, so concurrent callers are
 * serialized, even for different names. e2_2.m turns each open attempt's exception into a value,
 * and a y3.k_2 result counts as failure. After a failure the code deletes the preferences file and
 * retries. After a second failure it deletes the file and the master key and retries again. If
 * that also fails, MultiAction kind 0 calls the cache factory with the name and stores the result
 * under that name.
 */
package app.platform

import android.content.Context
import android.content.SharedPreferences
import app.actions.FieldSelector
import app.cache.MemoCache
import app.refs.DeleteMasterKeyRef
import app.settings2.e2_2

object EncryptedPrefsProvider {
    val cache = MemoCache(FieldSelector(10))

    fun openEncryptedPreferences(context: Context, name: String): SharedPreferences {
        val memo = cache
        val openAction = DeferredAction(context, name, 0)
        val deleteAction = DeferredAction(context, name, 1)
        val deleteKeyRef = DeleteMasterKeyRef(0, this, EncryptedPrefsProvider::class.java, "deleteMasterKey", "deleteMasterKey()V", 0, 19)
        var storage: Any? = null
        synchronized(memo) {
            storage = (memo.entries as HashMap<String, Any?>)[name]
            if (storage == null) {
                val open = SearchMatch(openAction, memo)
                val resetKey = SearchMatch(memo, deleteKeyRef)
                val create = MultiAction(memo, 0, name)
                // Retry after deleting the file, then after also deleting the master key, then fall back to the factory.
                storage = try {
                    open.invoke()
                } catch (e: Exception) {
                    e2_2.m(e)
                }
                if (storage is y3.k_2) {
                    try {
                        // Deletion errors are ignored so that the retry still runs.
                        deleteAction.invoke()
                    } catch (e: Exception) {
                    }
                    storage = try {
                        open.invoke()
                    } catch (e: Exception) {
                        e2_2.m(e)
                    }
                    if (storage is y3.k_2) {
                        try {
                            deleteAction.invoke()
                        } catch (e: Exception) {
                        }
                        try {
                            resetKey.invoke()
                        } catch (e: Exception) {
                        }
                        storage = try {
                            open.invoke()
                        } catch (e: Exception) {
                            e2_2.m(e)
                        }
                        if (storage is y3.k_2) {
                            storage = create.invoke()
                        }
                    }
                }
            }
        }
        // Every path, whether cached, opened or produced by the factory, must yield a
        // SharedPreferences, or this cast throws.
        return storage as SharedPreferences
    }
}
