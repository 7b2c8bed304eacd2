/*
 * Renders one lazy-list item by reading `items[index]` and casting the five untyped slots to
 * whatever types the branch chosen by `kind` expects: a runtime button, a provider model option, a
 * pending permission row, an MCP server card, or a file node card. The caller must fill the slots
 * in the order its kind expects, because a mismatch only fails with ClassCastException when the
 * item composes. Callbacks built from the slots are wrapped in `remember`, keyed on their inputs,
 * so they stay the same objects across recompositions until an input changes.
 */
@file:Suppress("UNCHECKED_CAST")

package app.chat

import accessibility.LabelSemantics
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import auth.HoverActions
import com.google.crypto.tink.shaded.protobuf.q0_2
import com.dalvaro.andcode.R
import com.dalvaro.andcode.core.api.McpServer
import com.dalvaro.andcode.core.api.OpenCodeFileNode
import com.dalvaro.andcode.core.api.OpenCodeModel
import com.dalvaro.andcode.core.api.PermissionRequest
import common.BoundAction
import common.BoundHandler
import common.BoundTripleAction
import files.OpenFileAction
import app.files.HapticFeedbackHelper
import home.RuntimeButton
import preview.PreviewController
import preview.PreviewTarget
import app.opencode.session.ChatUiState
import session.PendingPermission
import settings.ContentCard
import app.settings2.McpScreens
import settings.McpServerAction
import app.settings2.McpSettingsState
import app.settings2.RuntimeViewModel
import theme.Spacing

/**
 * Item content shared by several lazy lists; [kind] selects which list the item belongs to
 * and how the captured values are read.
 */
class ListItemSlot(
    val items: List<Any?>,
    val onAction: Any?,
    val onClick: Any?,
    val selection: Any?,
    val callbackB: Any?,
    val kind: Int,
) : @Composable (LazyItemScope, Int) -> Unit {

    /**
     * Fixes kind 2 and maps arguments to slots in a different order than the primary constructor:
     * the three-argument responder goes to `onAction`, the message callback to `onClick`,
     * `ChatUiState` to `selection` and the haptics helper to `callbackB`.
     */
    constructor(
        items: List<Any?>,
        onClick: Function1<*, *>,
        selection: ChatUiState,
        callbackB: HapticFeedbackHelper,
        onAction: Function3<*, *, *, *>,
    ) : this(items, onAction, onClick, selection, callbackB, 2)

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Any kind other than 0 to 3, such as 4 or -1, falls through to the file node branch.
        when (kind) {
            0 -> {
                val item =
                    items[index] as RuntimeEntry
                // In this branch all four slots hold callbacks and are passed on in the order
                // onAction, onClick, selection, callbackB.
                RuntimeButton(
                    item,
                    onAction as (Any?, Any?, Any?) -> Unit,
                    onClick as (Any?) -> Unit,
                    selection as (Any?) -> Unit,
                    callbackB as (Any?) -> Unit,
                )
            }

            1 -> {
                val item =
                    items[index] as ProviderModelOption
                val model: OpenCodeModel = item.model
                // In this branch `onAction` and `onClick` hold the current provider and model ids,
                // not callbacks, and both must match, so the same model id under another provider
                // is not selected.
                val selected =
                    item.provider.id == onAction as String? && item.model.id == onClick as String?
                val onSelectModel = selection as (Any?, Any?) -> Unit
                // Keyed on both the callback and the item, so the action is rebuilt whenever
                // either changes.
                val onSelect = remember(onSelectModel, item) { ModelOptionAction(onSelectModel, item, 0) }
                val onDismissModel = callbackB as (Any?, Any?) -> Unit
                val onDismiss = remember(onDismissModel, item) { ModelOptionAction(onDismissModel, item, 1) }
                q0_2.k(
                    model,
                    selected,
                    true,
                    onSelect,
                    onDismiss,
                )
            }

            2 -> {
                val item =
                    items[index] as PendingPermission
                // `animateItem` comes from the lazy item scope, so the permission row animates
                // when its position in the list changes.
                Column(
                    modifier = with(scope) { Modifier.animateItem() },
                    verticalArrangement = Arrangement.spacedBy(Spacing.small),
                ) {
                    val message = item.message
                    val onMessageClick = onClick as (Any?) -> Unit
                    val onCopy = remember(onMessageClick, item) { BoundAction(onMessageClick, 5, item) }
                    q0_2.d(message, onCopy)
                    val uiState = selection as ChatUiState
                    val transcript: PermissionRequest = item.request
                    // True while this request's id is in `respondingPermissionIds`, meaning a
                    // response to it is in flight.
                    val showPermission = uiState.respondingPermissionIds.contains(transcript.id)
                    // The label is read on every composition, and the `remember` below is keyed on
                    // it, so the semantics block is rebuilt when the label text changes.
                    val permissionDeniedLabel = q0_2.Y(R.string.chat_permission_denied)
                    var permissionModifier: Modifier = Modifier
                    if (showPermission) {
                        // While the request is being answered, the row is announced by the label only.
                        val description = remember(permissionDeniedLabel) { LabelSemantics(4, permissionDeniedLabel) }
                        permissionModifier =
                            permissionModifier.clearAndSetSemantics(description as SemanticsPropertyReceiver.() -> Unit)
                    }
                    Box(modifier = permissionModifier) {
                        val haptics = callbackB as HapticFeedbackHelper
                        val respond = onAction as (Any?, Any?, Any?) -> Unit
                        // Rebuilt whenever the haptics helper, the responder or the permission
                        // item changes.
                        val onRespond = remember(haptics, respond, item) { BoundHandler(haptics, respond, item, 2) }
                        PermissionRow(transcript, onRespond)
                        // This extra element sits inside the same Box, so it falls under the
                        // cleared semantics and is composed only while the response is in flight.
                        if (showPermission) {
                            q0_2.b(6)
                        }
                    }
                }
            }

            // Slots for kind 3: `onAction` is the view model, `onClick` a click callback,
            // `selection` a MutableState used for retrying auth, and `callbackB` the settings
            // state.
            3 -> {
                val server = items[index] as McpServer
                val vm = onAction as RuntimeViewModel
                val onEdit = remember(vm, server) { McpServerAction(vm, server, 0) }
                val onRemove = remember(vm, server) { McpServerAction(vm, server, 1) }
                val onToggle = remember(vm, server) { McpServerAction(vm, server, 2) }
                val onServerClick = onClick as (Any?) -> Unit
                val onTest = remember(vm, server, onServerClick) { BoundTripleAction(vm, server, onServerClick, 2) }
                val runtimeState = callbackB as State<McpSettingsState>
                // Reading `runtimeState.value` during composition makes this item recompose
                // whenever the MCP settings state changes.
                val busy = runtimeState.value.busy
                val refreshing = runtimeState.value.refreshing
                val testing = runtimeState.value.testing
                // Pending auth is matched by server name, so any server sharing that name also
                // shows the auth actions.
                val isAuthInProgress =
                    runtimeState.value.authPendingServers.contains(server.name)
                // The `remember` calls inside this branch exist only while auth is pending; once
                // it clears, their values are dropped and rebuilt if auth starts again.
                val authActions =
                    if (isAuthInProgress) {
                        val onCancelAuth = remember(vm, server) { McpServerAction(vm, server, 3) }
                        val authState = selection as MutableState<*>
                        val onRetryAuth = remember(authState, server) { BoundAction(server, 10, authState) }
                        HoverActions(onCancelAuth, onRetryAuth)
                    } else {
                        null
                    }
                McpScreens.serverCard(
                    server,
                    onEdit,
                    onRemove,
                    onToggle,
                    onTest,
                    busy,
                    refreshing,
                    testing,
                    authActions,
                )
            }

            else -> {
                // In the fallback branch `onAction` is the full node list, used only for its last
                // index, `selection` a nullable PreviewTarget and `callbackB` a PreviewController.
                val node = items[index] as OpenCodeFileNode
                val isFirst = index == 0
                // Compared against the `onAction` list, not `items`: with three nodes, only index
                // 2 is last, and an empty list gives -1, which never matches.
                val isLast = index == (onAction as List<*>).lastIndex
                val onNodeClick = onClick as (Any?) -> Unit
                val onSelect = remember(onNodeClick, node) { BoundAction(onNodeClick, 14, node) }
                // Null when there is no preview target or the node type is "directory", so such
                // cards get no open action.
                val onOpen =
                    if (selection as PreviewTarget? != null && node.type != "directory") {
                        // Keyed only on the node, so a different controller passed later is not
                        // picked up until the node changes.
                        remember(node) { OpenFileAction(callbackB as PreviewController, 2, node) }
                    } else {
                        null
                    }
                ContentCard(
                    node,
                    isFirst,
                    isLast,
                    onSelect,
                    onOpen,
                    with(scope) { Modifier.animateItem() },
                )
            }
        }
    }
}
