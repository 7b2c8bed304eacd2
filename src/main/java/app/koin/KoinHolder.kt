/*
 * Creates a root scope tied to the shared appModule qualifier and the given koin instance, and
 * records that qualifier in a thread-safe set backed by a ConcurrentHashMap.
 */
package app.koin

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class KoinHolder(koin: B.y0_2) {
    companion object {
        val appModule: T4.a_2 = T4.a_2()
    }

    val rootScope: V4.a_2
    val scopes: MutableSet<T4.a_2>

    init {
        val qualifier = appModule
        rootScope = V4.a_2(qualifier, koin)
        scopes = Collections.newSetFromMap(ConcurrentHashMap<T4.a_2, Boolean>())
        val map = ConcurrentHashMap<String, V4.a_2>()
        map.put("_root_", rootScope)
        scopes.add(qualifier)
    }
}
