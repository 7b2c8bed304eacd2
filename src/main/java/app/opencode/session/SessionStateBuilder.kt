/*
 * Derives immutable UI state objects from the current sessions, runtime settings, stored
 * preferences and workspace sources. The sidebar is split into three disjoint sections: attention,
 * active and recent. Each section is built from the one before it, so a session never shows up
 * twice. The runtime state merges provider connectivity from the catalog and the auth flow, and
 * lets saved preferences override settings values. The workspace state merges saved recents with
 * the runtime's own workspaces.
 */
package app.opencode.session

import assistant.AssistantInputs
import assistant.AssistantUiState
import assistant.AssistantViewModel
import assistant.ProviderAuthState
import assistant.PurchaseState
import com.dalvaro.andcode.core.api.selectablePrimaryAgents
import language.AppLanguage
import language.LanguageDefaults
import opencode.OpenCodeState
import opencode.SessionActivity
import opencode.SessionItem
import app.preferences.PreferenceStore
import runtime.AssistantRuntime
import runtime.RuntimeKind
import runtime.RuntimeLocation
import runtime.Workspace
import runtime.WorkspaceBrowserState
import sidebar.TextAccumulator
import ui.ValueGuard
import workspace.AssistantSummary
import workspace.PanelStates
import workspace.WorkspaceUiState
import app.adb.discovery.WorkspaceViewModel
import java.util.Locale

internal class SessionStateBuilder {

    /**
     * Fills the sidebar in a set order: attention, then active, then recent. Each later section
     * subtracts the session ids already used by the earlier ones. The result is the given
     * chatState with only its sidebar sections replaced.
     */
    fun buildSessionState(
        sessions: List<SessionItem>,
        activity: SessionActivity,
        assistant: AssistantRuntime?,
        hidden: Set<String>,
        chatState: SidebarState,
        defaults: DefaultsHolder,
    ): SidebarState {
        val policy = defaults.repository
        val parentOf = policy::parentOf
        // Null when no assistant runtime is selected; it is passed straight through to
        // TextAccumulator.entryFor.
        val pinnedSessionId = assistant?.id()
        val summariesById = sessions.associateBy { it.session.id }
        // Requests are grouped by the root session of their session tree
        val attentionRequests = activity.pendingPermissions
            .filter { TextAccumulator.rootOf(summariesById, parentOf, it.sessionId) !in hidden }
        // Each request becomes an entry for its root session, so a child session's request
        // surfaces under its top-level parent.
        val attentionMarked = attentionRequests.map { req ->
            PermissionEntry(
                TextAccumulator.entryFor(
                    pinnedSessionId,
                    TextAccumulator.rootOf(summariesById, parentOf, req.sessionId),
                    pinnedSessionId,
                    summariesById,
                ),
                req,
            )
        }
        // Root ids that already carry a pending request; they are excluded from the active and
        // recent sections.
        val attentionSessionIds = attentionMarked.map { it.entry.sessionId }.toSet()
        val statuses = activity.activeSessionIds
        // Only root sessions qualify, so busy child sessions never form their own rows. The list
        // is sorted by ascending sortTime.
        val active = statuses.filter { id ->
            TextAccumulator.rootOf(summariesById, parentOf, id) == id && id !in attentionSessionIds && id !in hidden
        }.map { id -> ActiveEntry(TextAccumulator.entryFor(pinnedSessionId, id, pinnedSessionId, summariesById)) }
            .sortedBy { it.sortTime }
        // List subtraction keeps the original order. Ids with no loaded summary, or that are not
        // roots, are dropped.
        val recentIds = (activity.recentSessionIds - statuses - attentionSessionIds - hidden)
            .filter { id ->
                summariesById.containsKey(id) && TextAccumulator.rootOf(summariesById, parentOf, id) == id
            }
        // Unlike the other sections, recent entries pass null as the third entryFor argument and
        // sort newest first.
        val recent = recentIds.map { id -> TextAccumulator.entryFor(pinnedSessionId, id, null, summariesById) }
            .sortedByDescending { it.sortTime }

        return chatState.copy(sidebarSections = SidebarSections(attentionMarked, active, recent))
    }

    /**
     * Maps every input onto one AssistantUiState, with no side effects apart from the validation
     * call below.
     */
    fun buildRuntimeState(
        runtimeStates: AssistantInputs,
        attachment: Pair<*, *>,
        providerAuth: ProviderAuthState,
        purchaseState: PurchaseState,
        map: Map<String, Any?>,
        viewModel: AssistantViewModel,
    ): AssistantUiState {
        ValueGuard.validate(attachment.second)
        val connectedProviders =
            runtimeStates.openCode.providerCatalog.connected.toSet() + providerAuth.connectedIds
        val disconnectedProviders = providerAuth.disconnectedIds
        // For example, catalog connected {a, b}, auth connected {c} and disconnected {b} gives {a,
        // c}, so an explicit disconnect overrides both sources.
        val effectiveConnectedProviders = connectedProviders - disconnectedProviders
        val a = runtimeStates.openCode
        // A runtime-level catalog, when present, replaces the OpenCode catalog for the session
        // lists only; catalogProviders still reads the OpenCode catalog.
        val catalog = runtimeStates.providerCatalog ?: a.providerCatalog
        val catalogProviders =
            a.providerCatalog.all.filter { it.id in effectiveConnectedProviders }
        val sessionProviders = catalog.all
        // This applies the same union-then-subtract rule as above, but to the chosen catalog. It
        // evaluates as (connected + auth connected) − disconnected.
        val sessionConnectedProviderIds =
            catalog.connected.toSet() + providerAuth.connectedIds - disconnectedProviders
        val sessionAgents = selectablePrimaryAgents(a.agents)
        val b = runtimeStates.settings
        val selectedProviderId = b.providerId
        // A missing or unrecognised tag falls back to the default for the device locale.
        val language = AppLanguage.fromTag(b.languageTag)
            ?: LanguageDefaults.forLocale(Locale.getDefault())
        val availableAssistantRuntimes = runtimeStates.runtimes.map { runtime ->
            Pair(runtime.id(), runtime.displayName())
        }
        val persisted = viewModel.settingsStore
        // Stored preferences win over settings and defaults. The fallback only applies when a key
        // is absent, and the workspace path has no fallback, so it may be null.
        val assistantRuntimeId = persisted.sharedPreferences.getString("assistant_runtime_id", null)
            ?: runtimeStates.defaultRuntime?.id()
        val assistantWorkspacePath = persisted.sharedPreferences.getString("assistant_workspace_path", null)
        val assistantProviderId =
            persisted.sharedPreferences.getString("assistant_provider_id", null) ?: b.providerId
        val assistantModelId =
            persisted.sharedPreferences.getString("assistant_model_id", null) ?: b.modelId
        val assistantOpenCodeVersion =
            a.health?.version
        val installingPackages =
            viewModel.packages.snapshot.invoke().map { it.name }.toSet()
        val simulatedCloudAssistantAvailable =
            viewModel.runtimes.find(RuntimeKind.OPEN_CODE)?.config()?.enabled ?: true
        // True whenever the stored token contains any non-whitespace character.
        val assistantAuthRequired = !viewModel.credentials.token.isBlank()
        val assistantAuthLogin = persisted.sharedPreferences.getString("github_login", null)
        val purchaseMessage = purchaseState.message
        val purchaseInfo = purchaseState.purchase
        val orderId = purchaseInfo?.orderId
        // The plan name falls back to the product id; all three values are null when there is no
        // purchase.
        val planName = purchaseInfo?.planName ?: purchaseInfo?.productId
        // The arguments are positional, so their order must match the AssistantUiState constructor
        // exactly.
        return AssistantUiState(
            catalogProviders,
            sessionProviders,
            sessionConnectedProviderIds,
            sessionAgents,
            a.isChecking,
            selectedProviderId,
            b.modelId,
            b.agentName,
            b.autoApprove,
            b.themeMode,
            b.accentColor,
            b.fontScale,
            b.codeFontScale,
            b.fontFamily,
            b.codeFontFamily,
            b.defaultShell,
            b.gitUserName,
            b.gitUserEmail,
            b.commitMessageTemplate,
            b.wrapLines,
            b.showLineNumbers,
            b.hapticFeedback,
            b.notificationSound,
            b.sidebarWidth,
            language,
            map,
            b.sendOnEnter,
            availableAssistantRuntimes,
            assistantRuntimeId,
            assistantWorkspacePath,
            assistantProviderId,
            assistantModelId,
            assistantOpenCodeVersion,
            providerAuth.statuses,
            providerAuth.activeProviderId,
            providerAuth.flow,
            installingPackages,
            simulatedCloudAssistantAvailable,
            b.pinnedSessionIds,
            b.recentPrompts,
            b.mutedSessionIds,
            assistantAuthRequired,
            assistantAuthLogin,
            purchaseMessage,
            orderId,
            planName,
            purchaseState.isPurchasing,
        )
    }

    /**
     * Lists every runtime, marks the one that is selected, and combines recents with the runtime's
     * workspaces into a single ordered list.
     */
    fun buildWorkspaceState(
        assistants: List<AssistantRuntime>,
        assistant: AssistantRuntime?,
        storage: OpenCodeState,
        missing: WorkspaceBrowserState,
        sessionRepo: PanelStates,
        viewModel: WorkspaceViewModel,
    ): WorkspaceUiState {
        val savedConnections = (viewModel.connections.store as PreferenceStore).connections()
        val selectedConnectionIds = viewModel.connections.selection.selectedIds.value
        // Exactly one summary is marked as current: the one whose id equals the selected
        // assistant's id. None is marked when no assistant is selected.
        val assistantSummaries = assistants.map { item ->
            AssistantSummary(
                item.id(),
                item.displayName(),
                item.location(),
                item.monitor().status.value,
                item.id() == assistant?.id(),
                item.kind(),
            )
        }
        // Keeps the stored order and shows only the connections whose ids are currently selected.
        val visibleSavedConnections =
            savedConnections.filter { it.id in selectedConnectionIds }
        val activeSessionId = assistant?.id()
        val recentBrowserLocations = viewModel.recents
        // Recent workspaces are offered only for local runtimes or when no runtime is selected;
        // remote runtimes get only their own workspaces.
        val savedBrowserLocations = if (assistant == null || assistant.location() == RuntimeLocation.LOCAL) {
            recentBrowserLocations.recentWorkspaces().map { location ->
                val trimmed = location.trimEnd('/')
                // For example, "/home/u/proj/" trims to "/home/u/proj" and is labelled "proj". "/"
                // trims to an empty string, which is blank, so its label stays "/".
                val parts =
                    trimmed.substringAfterLast('/', trimmed)
                        .ifBlank { location }
                Workspace(location, parts, location)
            }
        } else {
            emptyList()
        }
        val removedRecents = recentBrowserLocations.removedWorkspaces().toSet()
        // Saved locations win over runtime ones with the same key; removed recents are dropped
        val browserLocations = savedBrowserLocations
            .associateByTo(LinkedHashMap<String, Workspace>()) { it.key }
            .apply {
                // LinkedHashMap keeps the saved entries first, then appends runtime workspaces in
                // their original order.
                storage.runtimeWorkspaces.forEach { location ->
                    putIfAbsent(location.key, location)
                }
                // Removal runs after the merge, so a removed key also hides a runtime workspace
                // with the same key.
                removedRecents.forEach { remove(it) }
            }
            .values
            .toList()

        return WorkspaceUiState(
            assistants = assistantSummaries,
            savedConnections = savedConnections,
            selectedSavedConnections = visibleSavedConnections,
            activeSessionId = activeSessionId,
            browserLocations = browserLocations,
            workspaceBrowserState = missing,
            workspacesLoading = storage.workspacesLoading,
            workspacesError = storage.workspacesError,
            sidebarState = sessionRepo.sidebar,
            selectorState = sessionRepo.selector,
            shellState = sessionRepo.shell,
        )
    }
}
