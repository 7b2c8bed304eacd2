/*
 * Creates a root scope tied to the shared appModule qualifier and the given koin instance, and
 * records that qualifier in a thread-safe set backed by a ConcurrentHashMap.
 */
package app.koin

import java.util.Collections
import org.koin.core.Koin
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier._q
import org.koin.core.scope.Scope
import java.util.concurrent.ConcurrentHashMap

class KoinHolder(koin: Koin) {
    companion object {
        val appModule: Qualifier = _q("_root_")
    }

    val rootScope: Scope
    val scopes: MutableSet<Qualifier>

    init {
        val qualifier = appModule
        rootScope = Scope(qualifier, "_root_", true, _koin = koin)
        scopes = Collections.newSetFromMap(ConcurrentHashMap<Qualifier, Boolean>())
        val map = ConcurrentHashMap<String, Scope>()
        map.put("_root_", rootScope)
        scopes.add(qualifier)
    }
}
