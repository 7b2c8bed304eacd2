/*
 * List rows keyed by their own key (ConfigLambda kinds 7 and 8).
 */
package app.values

data class KeyedValue(val key: String)

data class KeyedItem(val key: String)
