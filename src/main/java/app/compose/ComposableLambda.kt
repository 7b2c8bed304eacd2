/*
 * The Java holders (ComposableKeys, ComposeLambda) build composable lambdas as
 * `new ComposableLambda(key, block, false)`: Compose's own lambda instance for that key and block,
 * not tracked.
 */
package app.compose

import androidx.compose.runtime.internal.composableLambdaInstance

/** A composable lambda with a fixed [key] around [block] (a Function2 of Composer and changed flags, or wider). */
class ComposableLambda(key: Int, block: Any, tracked: Boolean) :
    androidx.compose.runtime.internal.ComposableLambda by composableLambdaInstance(key, tracked, block)
