/*
 * The start destination of a navigation graph (nested graphs followed to their own start).
 */
package app.runtime

import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavGraph.Companion.findStartDestination

object NavGraphSupport {
    fun startDestinationOf(graph: NavGraph): NavDestination = graph.findStartDestination()
}
