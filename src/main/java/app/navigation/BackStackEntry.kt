/*
 * The back-stack entry as ChoiceScoreMapper names it: navigation's NavBackStackEntry, its route
 * key the entry's id.
 */
package app.navigation

typealias BackStackEntry = androidx.navigation.NavBackStackEntry

val BackStackEntry.route: String get() = id
