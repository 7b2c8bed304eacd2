/*
 * A list row known by its key (ConfigLambda kind 2).
 */
package app.chat

data class KeyedRow(val key: String)
