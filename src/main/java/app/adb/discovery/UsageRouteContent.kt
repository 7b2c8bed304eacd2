/*
 * The "usage" page: the token and cost usage of the sessions of every runtime, loaded session by
 * session through the app's usage cache (SessionMessageFetcher over MessageCache) with the progress
 * shown, totals on top and one row a session, most expensive first. A row opens its session in the
 * chat, as the drawer does: the runtime is selected when it is not the selected one, the session
 * (id, title) goes to the session state and the chat route is shown.
 */
package app.adb.discovery

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import app.runtime.AgentRuntime
import app.sync.ChatUsage
import app.sync.SessionItem
import app.sync.SessionMessageFetcher
import app.sync.UsageProgress
import app.sync.UsageRecord
import app.ui2.runtimeSessionRefLoader
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.emitAll

/**
 * The class is itself the route's content lambda. The navigation host calls invoke with its
 * composer, and invoke draws UsagePage. UsagePage collects usage(), sorts the results and renders
 * them. Tapping a row calls open(), which switches runtime if needed, sets the session and
 * navigates.
 */
class UsageRouteContent(
    private val application: AndCodeApplication,
    /** The selected runtime. */
    private val selectedRuntime: State<*>,
    private val navController: NavController,
    /** The session the chat route opens (id, title). */
    private val sessionState: MutableState<*>,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    /**
     * Kept as a field so invoke can call the same composable lambda directly with the host's
     * composer.
     */
    private val content: @Composable () -> Unit = { UsagePage() }

    /**
     * The scope, entry and changed arguments go unused. The lambda is called with the caller's
     * composer and a changed value of 0.
     */
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        (content as ComposableLambda).invoke(composer, 0)
    }

    /** The sessions of every runtime, then the usage progress as each session's usage arrives. */
    fun usage(): Flow<UsageProgress> = flow {
        // Loads the session list of every runtime once per collection and copies it into an
        // ArrayList for the fetcher.
        val sessions = ArrayList<SessionItem>(runtimeSessionRefLoader(application)())
        // channelFlow gives the fetcher a producer scope it can send progress into from coroutines
        // it starts there. emitAll passes each progress value on to the collector. Each new
        // collection of usage() reloads the sessions and fetches again from the start.
        emitAll(channelFlow { SessionMessageFetcher(sessions, application.messageCache)(this) })
    }

    fun open(item: SessionItem) {
        // select stores the id and rebuilds the runtime list, so it is skipped when the row
        // already belongs to the selected runtime. If the selected value is not an AgentRuntime,
        // the comparison is against null and select always runs.
        if (item.runtimeId != (selectedRuntime.value as? AgentRuntime)?.id) application.agentController.select(item.runtimeId)
        @Suppress("UNCHECKED_CAST")
        (sessionState as MutableState<Pair<String, String>?>).value = item.session.id to item.session.title.ifBlank { item.session.id }
        // launchSingleTop avoids pushing a second chat entry when chat is already on top.
        navController.navigate("chat") { launchSingleTop = true }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun UsagePage() {
        // remember keeps one flow across recompositions, so loading is not restarted on every
        // redraw. Leaving the page and coming back creates a new flow and loads again.
        val flow = remember { usage() }
        // Null until the first progress value arrives.
        val progress = flow.collectAsState(null).value
        // Re-sorted on every recomposition. A session with no priced records costs 0.0 and sinks
        // to the end.
        val results = progress?.results.orEmpty().sortedByDescending { it.cost() }
        Scaffold(topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.usage_title)) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.workspace_back)) } },
            )
        }) { padding ->
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                item {
                    // The bar shows while nothing has arrived or fewer sessions are done than the
                    // total. With a total of 0 the check is 0 < 0, so the bar hides.
                    if (progress == null || progress.done < progress.total) {
                        // A total of 0 maps to 0f instead of dividing by zero. 3 done out of 12
                        // gives 0.25.
                        LinearProgressIndicator(
                            progress = { if (progress == null || progress.total == 0) 0f else progress.done.toFloat() / progress.total },
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                        )
                    }
                    // Totals cover the sessions loaded so far, so they grow as progress arrives. A
                    // record without a cost counts as 0.0.
                    val records = results.flatMap { it.records() }
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.usage_total, records.sumOf { it.input }, records.sumOf { it.output }), Modifier.testTag("usage-total")) },
                        supportingContent = { Text(stringResource(R.string.usage_sessions, progress?.done ?: 0, progress?.total ?: 0)) },
                        trailingContent = { Text(costText(records.sumOf { it.cost ?: 0.0 })) },
                    )
                }
                // Each row's key is what app.chat.ConfigLambda(9) returns for that usage.
                // LazyColumn requires these keys to be distinct across all results.
                items(results, key = app.chat.ConfigLambda(9) as (ChatUsage) -> Any) { usage ->
                    val records = usage.records()
                    ListItem(
                        headlineContent = { Text(usage.ref.session.title.ifBlank { usage.ref.session.id }) },
                        supportingContent = {
                            Text(
                                when {
                                    // untracked is checked first, so a session that is both
                                    // untracked and unreadable shows as untracked.
                                    usage.untracked -> stringResource(R.string.usage_untracked)
                                    usage.unreadable -> stringResource(R.string.usage_unreadable)
                                    else -> stringResource(R.string.usage_total, records.sumOf { it.input }, records.sumOf { it.output })
                                },
                            )
                        },
                        trailingContent = { Text(costText(usage.cost())) },
                        modifier = Modifier.testTag("usage-" + usage.ref.session.id).clickable { open(usage.ref) },
                    )
                }
            }
        }
    }
}

/**
 * Null turns give an empty list. Only the UsageRecord entries are kept.
 */
private fun ChatUsage.records(): List<UsageRecord> = turns.orEmpty().filterIsInstance<UsageRecord>()

/**
 * Records without a cost add 0.0.
 */
private fun ChatUsage.cost(): Double = records().sumOf { it.cost ?: 0.0 }

/**
 * Locale.ROOT keeps the decimal point a '.' whatever the device language. Four decimals, so
 * 0.01234 gives "$0.0123".
 */
private fun costText(cost: Double): String = "$" + String.format(java.util.Locale.ROOT, "%.4f", cost)
