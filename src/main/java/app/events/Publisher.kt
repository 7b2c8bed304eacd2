/*
 * Something a string can be handed to (AccountStateUpdate kind 14 emits its captured value).
 */
package app.events

fun interface Publisher {
    fun emit(value: String)
}
