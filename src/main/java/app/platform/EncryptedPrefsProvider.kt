/*
 * Returns SharedPreferences for a name, first looking the name up in the shared cache's entries
 * and otherwise opening encrypted preferences with recovery steps that grow stronger each time.
 * The whole lookup and recovery runs while holding the cache's monitor, so concurrent callers are
 * serialized, even for different names. Each open attempt's exception is kept as its result,
 * and such a result counts as failure. After a failure the code deletes the preferences file and
 * retries. After a second failure it deletes the file and the master key and retries again. If
 * that also fails, the cache's fill (MultiAction kind 0) calls the cache factory with the name and stores the result
 * under that name.
 */
package app.platform

import android.content.Context
import android.content.SharedPreferences
import app.actions.FieldSelector
import app.cache.MemoCache
import app.refs.DeleteMasterKeyRef
import androidx.security.crypto.MasterKey
import java.security.KeyStore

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
                val resetKey = SearchMatch(deleteKeyRef, memo)
                val create = { memo.fill(name) }
                // Retry after deleting the file, then after also deleting the master key, then fall back to the factory.
                storage = try {
                    open.invoke()
                } catch (e: Exception) {
                    e
                }
                if (storage is Exception) {
                    try {
                        // Deletion errors are ignored so that the retry still runs.
                        deleteAction.invoke()
                    } catch (e: Exception) {
                    }
                    storage = try {
                        open.invoke()
                    } catch (e: Exception) {
                        e
                    }
                    if (storage is Exception) {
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
                            e
                        }
                        if (storage is Exception) {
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

    /** Removes the master key of encrypted preferences from the Android key store. */
    fun deleteMasterKey() {
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
    }
}
