/*
 * The content of three small routes, chosen by kind: 0 the onboarding page (run the agent on this
 * device: select it, install and start it as the OpenCode page's Start does, and open
 * android-setup; or connect to a server through remote-connection; each the onboarding step of
 * NavigationActions 10 and 11), 1 the legal page (the LegalDocument list, each
 * opening settings-legal-document/{docId} through ActionInvoker kinds 7-13 and NavigationActions2
 * kind 4) and 2 one legal document (named by the docId argument). Back pops the route.
 */
package app.ui2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.foundation.clickable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.opencode.actions.ActionInvoker
import app.settings2.LegalDocument
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.runtime.local.LocalRuntimeManager
import com.dalvaro.andcode.R

/**
 * Draws one of three small pages, chosen by the kind fixed at construction. invoke wraps the
 * chosen page in a composable lambda and runs it with the caller's composer, so an instance always
 * shows the same page. The legal list and the document page share Page, whose back button pops
 * navController. The onboarding buttons and the list rows hand navigation to NavigationActions,
 * ActionInvoker and NavigationActions2, and titleOf gives each LegalDocument its title string.
 */
class SimpleRouteContent(
    private val navController: NavHostController,
    private val kind: Int,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {

    /**
     * scope and changed are not used: the body runs with the caller's composer and a changed mask
     * of 0.
     */
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        val content: @Composable () -> Unit = {
            when (kind) {
                0 -> Onboarding()
                // Kind 1 is the list; every other kind besides 0, e.g. 2 or 5, falls to the
                // document page, which gets null when the entry has no docId argument.
                1 -> LegalList()
                else -> LegalDocumentPage(entry.arguments?.getString("docId"))
            }
        }
        (content as ComposableLambda).invoke(composer, 0)
    }

    @Composable
    private fun Onboarding() {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.onboarding_title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.onboarding_text), style = MaterialTheme.typography.bodyMedium)
            // The application object is read during composition; the click below uses it later.
            val app = LocalContext.current.applicationContext as AndCodeApplication
            Button({
                // On click, the on-device profile is selected first, then the local runtime is
                // started, then NavigationActions kind 10 navigates.
                app.agentController.select(LocalRuntimeManager.PROFILE_ID)
                app.localRuntimeController.start()
                NavigationActions(navController, 10).invoke()
            }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.onboarding_local))
            }
            // The remote choice only navigates, through NavigationActions kind 11; it neither
            // selects nor starts a runtime.
            OutlinedButton({ NavigationActions(navController, 11).invoke() }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.onboarding_remote))
            }
        }
    }

    @Composable
    private fun LegalList() {
        Page(stringResource(R.string.settings_legal)) {
            // Each row's kind is 7 plus its position in LegalDocument.entries: the first document
            // gets 7, the seventh 13. Reordering the enum changes which kind each row uses.
            LegalDocument.entries.forEachIndexed { index, document ->
                val open = ActionInvoker(7 + index, NavigationActions2(navController, 4))
                // A new ActionInvoker is built for each row on every composition; a click invokes
                // it.
                ListItem({ Text(stringResource(titleOf(document))) }, Modifier.clickable { open.invoke() })
            }
        }
    }

    @Composable
    private fun LegalDocumentPage(docId: String?) {
        // docId must equal the enum constant's name exactly; an unknown or null docId leaves
        // document null.
        val document = LegalDocument.entries.firstOrNull { it.name == docId }
        // With no matching document the title is empty. Every document shows the same not-bundled
        // text as its body.
        Page(if (document == null) "" else stringResource(titleOf(document))) {
            Text(stringResource(R.string.legal_document_not_bundled), Modifier.padding(16.dp))
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun Page(title: String, body: @Composable () -> Unit) {
        // The Scaffold's content padding goes to the Column, so the body starts below the top bar.
        Scaffold(topBar = {
            TopAppBar({ Text(title) }, navigationIcon = {
                IconButton({ navController.popBackStack() }) {
                    // The back icon's description reuses the schedule page's back string.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.schedule_back))
                }
            })
        }) { padding -> Column(Modifier.padding(padding)) { body() } }
    }

    /**
     * The when covers every LegalDocument constant with no else branch, so a new constant needs
     * its own title here.
     */
    private fun titleOf(document: LegalDocument): Int = when (document) {
        LegalDocument.PRIVACY_POLICY -> R.string.legal_privacy_policy
        LegalDocument.TERMS_OF_USE -> R.string.legal_terms_of_use
        LegalDocument.THIRD_PARTY_SERVICES -> R.string.legal_third_party_services
        LegalDocument.OSS_LICENSES -> R.string.legal_oss_licenses
        LegalDocument.NOTICE_AGGREGATE -> R.string.legal_notice_aggregate
        LegalDocument.TRADEMARKS -> R.string.legal_trademarks
        LegalDocument.AUTH_DATA_FLOW -> R.string.legal_auth_data_flow
    }
}
