/*
 * Implements one Function1 whose behaviour is picked by the integer kind, with up to three
 * captured values held in first, second and third and cast back to the types each branch expects.
 * Callers build it through one of three constructors, two of which reorder their arguments, so the
 * slot a value lands in depends on both the constructor and the kind. When invoked, a branch casts
 * the argument and then does one of several jobs: updates captured states, navigates, launches
 * coroutines, fills a LazyListScope with rows, or edits an MCP config JSON object. If kind and the
 * captured types do not match, the failure only shows up at call time as a ClassCastException.
 */
package app.opencode.actions

import P.Y1_2
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.navigation.NavHostController
import app.account.state.SettingsScreenLambda
import app.audio.SpeechContentLambda
import app.builder.BuilderViewModel
import app.chat.ChatKeyLambda
import app.chat.ChatSessionViewModel
import app.chat.SelectableEntry
import app.common.ContentTypeLambda
import app.compose.ChatMessageListLambda
import app.opencode.actions.SettingsState
import app.events.EventData
import app.models.PickedItem
import app.remote.Assistant
import app.remote.RemoteState
import app.runtime.ClientLike
import app.runtime.DownloadController
import app.runtime.MathClamp
import app.runtime.McpConfigWriter
import app.runtime.McpServerConfig
import app.runtime.MessageSearch
import app.runtime.ProcessHost
import app.runtime.ProcessWatcher
import app.runtime.SwitchFunction
import app.runtime.actions.WakeWordNormalizer
import app.settings2.FileChangeChecks
import app.settings2.HeaderContent
import app.settings2.LazyListItemContent
import app.settings2.MappingLambda
import app.settings2.SettingsComposables
import app.settings2.StringResources
import app.state.ChatCodeBlockKt
import app.state.ChatLabelLambda
import app.state.WorkspaceState
import app.ui.ActionRunnerKt
import app.ui2.AttachImageJob
import app.ui2.DrawerRecentSession
import com.dalvaro.andcode.core.api.OpenCodeFileChange
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Single-argument callbacks; [kind] selects which behaviour runs on the captured values. */
@Suppress("UNCHECKED_CAST")
class ActionLambda(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int
) : Function1<Any?, Any?> {

    // Kind 3 stores the last two states in the opposite slots.
    constructor(
        primaryState: MutableState<*>,
        pairedState: MutableState<*>,
        extraState: MutableState<*>,
        kind: Int
    ) : this(
        if (kind == 3) extraState else pairedState,
        primaryState,
        if (kind == 3) pairedState else extraState,
        kind
    )

    /**
     * Stores action in first, state in second and value in third. For kind 17, for example, action
     * is the three-argument callback, state is the MutableState cleared afterwards, and value is
     * the DrawerRecentSession.
     */
    constructor(
        action: Function<*>,
        value: Any?,
        state: MutableState<*>,
        kind: Int
    ) : this(action, state, value, kind)

    /**
     * Dispatches on kind. Any kind not listed falls to the final branch, which treats the argument
     * as an OpenCodeFileChange.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        // Asks the captured scope to close the drawer first, then navigates to the route in p1,
        // passing SwitchFunction(24) as the second navigate argument.
        14 -> run {
            val value = p1 as String
            ActionRunnerKt.closeDrawer(second as CoroutineScope, third as Y1_2)
            (first as NavHostController).navigate(value, SwitchFunction(24))
        }
        // Adds one lazy row per element of first. Each key comes from ChatKeyLambda(8) applied to
        // that element through ItemIndexLambda, each content type from ContentTypeLambda, and the
        // row content gets the list plus the two callbacks in second and third.
        5 -> run {
            val synchronizedList = p1 as LazyListScope
            val items = first as List<Any?>
            val size = items.size
            val list = items as ArrayList<Any?>
            synchronizedList.items(
                size,
                ItemIndexLambda(13, ChatKeyLambda(8), list) as (Int) -> Any,
                ContentTypeLambda(22, list) as (Int) -> Any?,
                composableLambdaInstance(
                    -632812321,
                    true,
                    ChatMessageListLambda(list, second as Function1<*, *>, third as Function1<*, *>, 3)
                ) as (@Composable LazyItemScope.(Int) -> Unit)
            )
        }
        // Emits a fixed list in call order: two HeaderContent rows sharing onAction, one row built
        // from the nullable strings in second and third, then the shared footer.
        6 -> run {
            val widgetScope = p1 as LazyListScope
            val onAction = first as Function1<*, *>
            widgetScope.item(
                content = composableLambdaInstance(
                    1641621188,
                    true,
                    HeaderContent(0, onAction)
                ) as (@Composable LazyItemScope.() -> Unit)
            )
            widgetScope.item(
                content = composableLambdaInstance(
                    -905725459,
                    true,
                    HeaderContent(1, onAction)
                ) as (@Composable LazyItemScope.() -> Unit)
            )
            widgetScope.item(
                content = composableLambdaInstance(
                    -4657524,
                    true,
                    SettingsScreenLambda(second as String?, 11, third as String?)
                ) as (@Composable LazyItemScope.() -> Unit)
            )
            widgetScope.item(content = SettingsComposables.footer)
        }
        // With the primary constructor, second is the primaryState, while first and third hold the
        // extra and paired states.
        3 -> run {
            val it = p1 as String
            val composeState = second as MutableState<String?>
            // The comparison happens before the assignment; if the order were reversed, the check
            // would always see equal values. Typing "ab" over "a" clears both dependent states,
            // while sending "a" again clears neither.
            if (it != composeState.value) {
                (third as MutableState<Any?>).value = null
                (first as MutableState<Any?>).value = null
            }
            composeState.value = it
        }
        // Stores the predicate result before checking it, so observers of the Boolean state see
        // the new value even when the follow-up in third is skipped.
        4 -> run {
            val invoked = (first as Function0<Boolean>).invoke()
            val state = second as MutableState<Boolean>
            state.value = invoked
            if (state.value) {
                (third as Function0<*>).invoke()
            }
            Unit
        }
        // Records the search text, then asks MessageSearch.filter for the messages in FilterState
        // that match it.
        0 -> run {
            val it = p1 as String
            (second as MutableState<String>).value = it
            val set = MessageSearch.filter(it, (first as FilterState).messages)
            val set2 = HashSet<String>()
            for (obj in set) {
                set2.add(obj.id())
            }
            val expanded = third as MutableState<Set<String>>
            // union returns a new set and only ever adds ids. Assigning it registers a state
            // change, and rows expanded by earlier searches stay expanded. For example, {a} with
            // matches {b} becomes {a, b}, and no matches leaves {a}.
            expanded.value = expanded.value union set2
        }
        // Adds or replaces one MCP server entry inside the section that the writer names for
        // serverType.
        10 -> run {
            val mutableJson = p1 as JSONObject
            val writer = first as McpConfigWriter
            val serverType = second as String
            var optJSONObject = mutableJson.optJSONObject(writer.sectionKey(serverType))
            // optJSONObject returns null when the section is absent or not an object, so a fresh
            // section is started.
            if (optJSONObject == null) {
                optJSONObject = JSONObject()
            }
            val config = third as McpServerConfig
            val serverName = config.name
            val command = config.command
            val jSONObject: JSONObject
            // A non-null command means a local process server. Otherwise the config must carry a
            // url, and a null url throws IllegalArgumentException.
            if (command != null) {
                // opencode keeps the whole command array and adds type local and enabled true.
                // claude uses type stdio and splits off the first element; other types do the same
                // split without a type. For example, [npx, srv, --port] becomes command npx with
                // args [srv, --port]. The split needs a non-empty command list.
                jSONObject = if (serverType == "opencode") {
                    JSONObject().put("type", "local").put("command", JSONArray(command)).put("enabled", true)
                } else if (serverType == "claude") {
                    JSONObject().put("type", "stdio").put("command", command.first())
                        .put("args", JSONArray(command.drop(1)))
                } else {
                    JSONObject().put("command", command.first())
                        .put("args", JSONArray(command.drop(1)))
                }
                if (config.env.isNotEmpty()) {
                    // The environment block is written only when env has entries. Its key is
                    // environment for opencode and env for every other type.
                    val envKey = if (serverType == "opencode") "environment" else "env"
                    jSONObject.put(envKey, JSONObject(config.env))
                }
            } else {
                val url = config.url
                    ?: throw IllegalArgumentException("Required value was null.")
                // Remote servers follow the same three-way split: opencode gets type remote with
                // enabled, claude gets type http, and other types get only serverUrl.
                jSONObject = if (serverType == "opencode") {
                    JSONObject().put("type", "remote").put("url", url).put("enabled", true)
                } else if (serverType == "claude") {
                    JSONObject().put("type", "http").put("url", url)
                } else {
                    JSONObject().put("serverUrl", url)
                }
                // Headers are added only when present, under the same key for every server type.
                if (config.headers.isNotEmpty()) {
                    jSONObject.put("headers", JSONObject(config.headers))
                }
            }
            // put replaces any entry with the same server name, so saving again overwrites it. The
            // section is then written back in case it was newly created.
            optJSONObject.put(serverName, jSONObject)
            mutableJson.put(writer.sectionKey(serverType), optJSONObject)
            Unit
        }
        // Removes the named server from the section for serverType. If that section is missing,
        // the ?. call skips the removal and leaves the JSON unchanged.
        11 -> run {
            val mutableJson2 = p1 as JSONObject
            val writer = first as McpConfigWriter
            mutableJson2.optJSONObject(writer.sectionKey(second as String))?.remove(third as String)
            Unit
        }
        // Returns true only when four things hold: the entry is enabled, its key is in the set in
        // first, its key is not in the set in second, and the entry itself is not in the list in
        // third. For example, an enabled entry with key k, first {k}, second {} and an empty list
        // gives true; a disabled entry gives false without any lookup.
        2 -> run {
            val entry = p1 as SelectableEntry
            val invoked3 = if (entry.enabled) {
                val key = entry.key()
                if ((first as Set<*>).contains(key)) {
                    val key1 = entry.key()
                    !(second as Set<*>).contains(key1) && !(third as List<*>).contains(entry)
                } else {
                    false
                }
            } else {
                false
            }
            invoked3
        }
        // Saves the event through the view model's repository and notifies change listeners. It
        // then pops the back stack, returning to the previous destination after the save.
        15 -> run {
            val eventData = p1 as EventData
            val value2 = first as String?
            val viewModel = second as BuilderViewModel
            if (value2 != null) {
                viewModel.repository.save(eventData)
                viewModel.changes.notifyChanged()
            } else {
                viewModel.repository.save(eventData)
                viewModel.changes.notifyChanged()
            }
            (third as NavHostController).popBackStack()
            Unit
        }
        // Sets the flag in second to false and the flag in third to true before handing the picked
        // item on, so the callback already sees both flags updated.
        7 -> run {
            val pathValue = p1 as PickedItem
            (second as MutableState<Boolean>).value = false
            (third as MutableState<Boolean>).value = true
            (first as Function1<PickedItem, Any?>).invoke(pathValue)
            Unit
        }
        // The attachment runs inside AttachImageJob in the captured scope, so invoke returns Unit
        // before the image is processed.
        16 -> run {
            val bitmap = p1 as Bitmap
            (first as CoroutineScope).launch(
                block = AttachImageJob(
                    second as Context,
                    bitmap,
                    third as ChatSessionViewModel,
                    null
                )
            )
            Unit
        }
        // Passes the pending session's id and directory, plus the text in p1, to the callback. It
        // then clears the pending session state so it is handled once.
        17 -> run {
            val value3 = p1 as String
            val session = third as DrawerRecentSession
            (first as Function3<Any?, Any?, Any?, Any?>).invoke(session.id, session.directory, value3)
            (second as MutableState<DrawerRecentSession?>).value = null
        }
        13 -> run {
            val progress = p1 as Float?
            // Maps download progress into the 5%..70% band of the overall bar.
            val scaled = if (progress != null) {
                // Example: 0.5 gives 0.5 * 0.65 + 0.05 = 0.375. Out-of-range input is clamped
                // first, so 1.7 gives 0.70 and -1 gives 0.05.
                MathClamp.clamp(progress, 0.0f, 1.0f) * 0.65f + 0.05f
            } else {
                // Null progress stays null and is passed to the callback as is.
                null
            }
            // The label comes from the controller's labels for the key in third and is sent along
            // with the scaled value.
            val label = (second as DownloadController).labels.labelFor(third as String)
            (first as Function2<Any?, Any?, Any?>).invoke(scaled, label)
            Unit
        }
        // Ignores p1 and returns a new SettingsState built from the captured states, passing
        // second and first in swapped order, with kind 3.
        1 -> run {
            SettingsState(
                second as MutableState<*>,
                first as MutableState<*>,
                third as MutableState<*>,
                3
            )
        }
        // Builds the workspace list in a fixed order: the query row, a loading row while loading,
        // an empty row, a labelled primary section, a labelled secondary section, an error row,
        // then the footer.
        8 -> run {
            val widgetScope3 = p1 as LazyListScope
            val onAction = third as Function1<*, *>
            val queryState = second as MutableState<*>
            val workspaceState = first as WorkspaceState
            widgetScope3.item(
                content = composableLambdaInstance(
                    1659408965,
                    true,
                    StateHolder(queryState, workspaceState, onAction, 10)
                ) as (@Composable LazyItemScope.() -> Unit)
            )
            if (workspaceState.loading) {
                widgetScope3.item(content = ChatCodeBlockKt.loading)
            }
            val primaryItems = workspaceState.primaryItems
            val secondaryItems = workspaceState.secondaryItems
            // The empty row needs all four conditions: not loading, a non-blank query, and both
            // lists empty. A blank query with no results therefore shows no empty row.
            if (!workspaceState.loading && !workspaceState.query.isBlank() &&
                secondaryItems.isEmpty() && primaryItems.isEmpty()
            ) {
                widgetScope3.item(content = ChatCodeBlockKt.empty)
            }
            // Each labelled section appears only when its list has entries. Its keys come from
            // MappingLambda applied to each element through ItemIndexLambda.
            if (primaryItems.isNotEmpty()) {
                widgetScope3.item(
                    content = composableLambdaInstance(
                        -2042707944,
                        true,
                        ChatLabelLambda(workspaceState, 0)
                    ) as (@Composable LazyItemScope.() -> Unit)
                )
                widgetScope3.items(
                    primaryItems.size,
                    ItemIndexLambda(24, MappingLambda(26), primaryItems) as (Int) -> Any,
                    LazyListItemContent(8, primaryItems) as (Int) -> Any?,
                    composableLambdaInstance(
                        -632812321,
                        true,
                        StringResources(5, primaryItems)
                    ) as (@Composable LazyItemScope.(Int) -> Unit)
                )
            }
            // Secondary results use the same layout as primary results, with their own label, key
            // mapping and row content.
            if (secondaryItems.isNotEmpty()) {
                widgetScope3.item(
                    content = composableLambdaInstance(
                        1211967513,
                        true,
                        ChatLabelLambda(workspaceState, 1)
                    ) as (@Composable LazyItemScope.() -> Unit)
                )
                widgetScope3.items(
                    secondaryItems.size,
                    ItemIndexLambda(25, MappingLambda(27), secondaryItems) as (Int) -> Any,
                    LazyListItemContent(9, secondaryItems) as (Int) -> Any?,
                    composableLambdaInstance(
                        -632812321,
                        true,
                        StringResources(6, secondaryItems)
                    ) as (@Composable LazyItemScope.(Int) -> Unit)
                )
            }
            // An error row is appended after any results rather than replacing them.
            val error = workspaceState.error
            if (error != null) {
                widgetScope3.item(
                    content = composableLambdaInstance(
                        -1695886043,
                        true,
                        SpeechContentLambda(error, 8)
                    ) as (@Composable LazyItemScope.() -> Unit)
                )
            }
            widgetScope3.item(content = ChatCodeBlockKt.footer)
        }
        // Adds one row per element of first, keyed by MappingLambda(28) on that element. Each row
        // gets the list, the callback in second and the nullable string in third.
        9 -> run {
            val synchronizedList2 = p1 as LazyListScope
            val items = first as List<Any?>
            synchronizedList2.items(
                items.size,
                ItemIndexLambda(21, MappingLambda(28), items) as (Int) -> Any,
                LazyListItemContent(4, items) as (Int) -> Any?,
                composableLambdaInstance(
                    -632812321,
                    true,
                    ChatMessageListLambda(items, second as Function1<*, *>, third as String?, 6)
                ) as (@Composable LazyItemScope.(Int) -> Unit)
            )
        }
        // Handles the end of the hosted process. p1 is the failure cause, or null for a plain
        // exit.
        12 -> run {
            val it = p1 as Throwable?
            val process = second as Process
            // The client sits in a Ref holder that is filled separately. If the holder is still
            // empty, this throws UninitializedPropertyAccessException before anything is reported.
            val clientLike = (third as Ref.ObjectRef<*>).element
                ?: throw UninitializedPropertyAccessException("lateinit property client has not been initialized")
            val client = clientLike as ClientLike
            val processHost = first as ProcessHost
            // Process.exitValue throws while the process is still running, so that case becomes a
            // null exit code.
            val exitCode = try {
                process.exitValue()
            } catch (th: Throwable) {
                null
            }
            // The message is taken in priority order: the throwable's message, then "exit code N",
            // then "process exited". For example, a null cause with exit value 1 gives "exit code
            // 1".
            val message = it?.message
                ?: exitCode?.let { code -> "exit code $code" }
                ?: "process exited"
            // The message is formatted into a string resource through the host's context.
            val localizedMessage = processHost.strings.context.getString(2131755502, message)
            // The client fails with the original cause when there is one, otherwise with an
            // IllegalStateException carrying the formatted text.
            client.fail(it ?: IllegalStateException(localizedMessage))
            processHost.showError(localizedMessage)
            // After the error is shown, a ProcessWatcher job for this process is launched in the
            // host's scope.
            processHost.scope.launch(block = ProcessWatcher(processHost, process, null))
            Unit
        }
        else -> run {
            // Navigates only for changes that FileChangeChecks reports as openable. The route is
            // built from the assistant id, the remote directory and the change's display path; any
            // other change is ignored.
            val state = p1 as OpenCodeFileChange
            if (FileChangeChecks.isOpenable(state)) {
                (first as NavHostController).navigate(
                    WakeWordNormalizer.normalize(
                        (second as Assistant).id(),
                        (third as RemoteState).directory,
                        state.displayPath
                    )
                )
            }
        }
    }
}
