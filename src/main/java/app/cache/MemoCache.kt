/*
 * Values kept by key, made by a factory on demand; who reads or fills it holds its monitor.
 */
package app.cache

class MemoCache(val factory: (Any?) -> Any?) {
    val entries = HashMap<String, Any?>()

    /** Makes the value for [key] with the factory and keeps it (what MultiAction kind 0 does). */
    fun fill(key: String): Any? = factory(key).also { entries[key] = it }
}
