/*
 * Maps one argument to one navigation step, with the branch fixed by the kind given at
 * construction, so the same class serves as several separate callbacks. Every branch casts the
 * argument to the type its kind expects, so a mismatched argument ends in a ClassCastException.
 * Schedule ids are encoded before they go into a route, and ScheduleScreenContent2 decodes the
 * scheduleId argument on the way back.
 */
package app.ui2

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import app.runtime.NavGraphSupport
import app.runtime.actions.WakeWordNormalizer
import app.settings2.LegalDocument

/** The fixed navigation steps under the name the schedule editor uses. */
typealias NavigatorAction = NavigationActions

/**
 * Navigation callbacks, chosen by [kind]:
 * 0 fills in the navigation options relative to the graph's start destination;
 * 1 opens the detail of the given schedule id;
 * 2 and 3 open the editor for the given schedule id;
 * 4 opens the given legal document;
 * any other kind opens the route derived from the given URL.
 */
class NavigationActions2(
    private val navigator: NavHostController,
    private val kind: Int,
) : (Any?) -> Unit {

    override fun invoke(arg: Any?) {
        when (kind) {
            0 -> {
                // Kind 0 returns nothing to its caller; it only changes the NavOptionsBuilder it is
                // given: pop up to the graph's start destination (inclusive), launch single top.
                val popped = arg as NavOptionsBuilder

                    popped.popUpTo(NavGraphSupport.startDestinationOf(navigator.graph).id) {
                        inclusive = true
                    }
                    popped.launchSingleTop = true
            }
            1 -> { // navigate schedule detail
                val id = arg as String
                // The raw id is never spliced into the route unencoded, so the editor's
                // decodeArgument call gets back the same id that was passed here.
                val safeId = WakeWordNormalizer.encodeArgument(id)
                navigator.navigate("schedule-detail/$safeId", NavOptionsConfigurer(0))
            }
            2 -> { // navigate schedule edit
                val id = arg as String
                val safeId = WakeWordNormalizer.encodeArgument(id)
                navigator.navigate("schedule-edit?scheduleId=$safeId", NavOptionsConfigurer(1))
            }
            // Kinds 2 and 3 build the same route and differ only in the NavOptionsConfigurer kind,
            // 1 here against 3.
            3 -> { // navigate schedule edit
                val id = arg as String
                val safeId = WakeWordNormalizer.encodeArgument(id)
                navigator.navigate("schedule-edit?scheduleId=$safeId", NavOptionsConfigurer(3))
            }
            4 -> { // navigate legal document
                val document = arg as LegalDocument
                val name = document.name
                // Unlike the schedule ids, the document name goes into the route as it is, without
                // encodeArgument.
                navigator.navigate("settings-legal-document/$name")
            }
            else -> { // navigate to the route for a URL
                val url = arg as String
                // Any kind other than 0 to 4 falls through to this branch.
                val route = WakeWordNormalizer.routeForUrl(url)
                navigator.navigate(route)
            }
        }
    }
}
