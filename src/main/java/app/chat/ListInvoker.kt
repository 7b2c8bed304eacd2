/*
 * Passes the whole list to action in one suspending call.
 */
package app.chat

suspend fun ListInvoker(action: suspend (List<Any?>) -> Unit, items: List<Any?>) {
    action(items)
}
