/*
 * R8's name for Compose's MutableState (the state holders PendingTextSubmitter reads and clears).
 */
package S

typealias Y_2<T> = androidx.compose.runtime.MutableState<T>
