/*
 * The content of the "search" route: SearchScreen over the search view model (AppNavGraph's
 * searchSource) and its state. A new query wipes the results and searches again; auto refresh
 * starts or stops the loop that searches again (AutoRefreshTask); these are the view model's
 * callbacks ActionFunctionAdapter kinds 0 and 1. Opening a hit (SessionOpenHandler kind 2) switches to its runtime, records
 * its session as the session to open (sessionState, which the app's root opens in the chat) and
 * shows the chat; Back pops the route.
 */
package app.ui2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambda
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.search.SearchScreen
import app.search.SearchState
import app.search.SearchViewModel
import com.dalvaro.andcode.AndCodeApplication

/** The search route's data source: the message search view model. */
typealias SearchSource = SearchViewModel

class SearchRouteContent(
    private val application: AndCodeApplication,
    private val searchSource: SearchSource,
    private val usageState: MutableState<*>,
    private val navController: NavHostController,
    private val searchState: State<SearchState>,
    /** The session to open (id, title). */
    private val sessionState: MutableState<*>,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {

    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        val content: @Composable () -> Unit = {
            val selected = application.agentController.activeRuntime.collectAsState()
            SearchScreen(searchState.value, ActionFunctionAdapter(0, searchSource) as (String) -> Unit,
                ActionFunctionAdapter(1, searchSource) as (Boolean) -> Unit,
                SessionOpenHandler(application, navController, selected, sessionState, 2),
                { navController.popBackStack() })
        }
        (content as ComposableLambda).invoke(composer, 0)
    }
}
