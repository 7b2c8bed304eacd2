/*
 * Base for continuation interceptors stored under ContinuationInterceptor.Key, where subclasses
 * supply only dispatchTask. get and minusKey accept both the plain interceptor key and any
 * ContextKey rooted at this key, using that key's transform to decide whether this dispatcher
 * matches.
 */
package app.context

import X3.E_2
import X3.G0_2
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

abstract class AbstractDispatcher : AbstractCoroutineContextElement(ContinuationInterceptor.Key), ContinuationInterceptor {
    final override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        if (key is ContextKey) {
            EmptyCoroutineContext.takeIf {
                (this.key === key || key.rootKey === this.key) &&
                    (key.transform.invoke(this) as CoroutineContext.Element?) != null
            } ?: this
        } else {
            EmptyCoroutineContext.takeIf { ContinuationInterceptor.Key === key } ?: this
        }

    /** Dispatches execution of a runnable `block` onto the given context */
    abstract fun dispatchTask(context: CoroutineContext, block: Runnable)

    /** Delegates to [dispatchTask]. */
    open fun dispatch(context: CoroutineContext, block: Runnable) {
        dispatchTask(context, block)
    }

    /** Returns true unless this dispatcher is a [G0_2]. */
    open fun isDispatchNeeded(context: CoroutineContext): Boolean {
        return this !is G0_2
    }

    /** Checks [parallelism] and wraps this dispatcher together with it and [name]. */
    open fun limitedParallelism(parallelism: Int, name: String?): AbstractDispatcher {
        c4.a_2.c(parallelism)
        return c4.g_2(this, parallelism, name)
    }

    @Suppress("UNCHECKED_CAST")
    final override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
        if (key is ContextKey) {
            // The transform result is returned only when the key or its root matches this key; a
            // null from the transform makes get return null.
            key.takeIf {
                this.key === it || it.rootKey === this.key
            }?.transform?.invoke(this) as CoroutineContext.Element? as? E
        } else {
            // Any key other than ContinuationInterceptor.Key yields null.
            this.takeIf { ContinuationInterceptor.Key === key } as E?
        }

    override fun toString() = "${javaClass.simpleName}@${E_2.m(this)}"

    companion object Key {
        /**
         * Its transform is selector 0, which casts the element to AbstractDispatcher, so a lookup
         * through this key returns the dispatcher itself, or null for other interceptors.
         */
        @JvmField
        val contextKey = ContextKey(ContinuationInterceptor.Key, ValueTransform(0))
    }
}
