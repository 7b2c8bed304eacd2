/*
 * Key that matches elements through a root key and carries a transform that extracts the element
 * from a candidate. Because a ContextKey base is replaced by its own root, rootKey is never a
 * ContextKey.
 */
package app.context

import kotlin.coroutines.CoroutineContext

class ContextKey : CoroutineContext.Key<CoroutineContext.Element> {
    @JvmField
    val transform: (Any?) -> Any?

    @JvmField
    val rootKey: CoroutineContext.Key<*>

    /**
     * Creates a key whose root is [baseKey], or the root of [baseKey] when that is itself a [ContextKey].
     */
    constructor(baseKey: CoroutineContext.Key<*>, transform: (Any?) -> Any?) {
        this.transform = transform
        rootKey = if (baseKey is ContextKey) baseKey.rootKey else baseKey
    }
}
