/*
 * Packs many small callbacks into one invokable class. Each instance holds a kind code plus two
 * untyped slots, state and arg, and invoke() casts them to the types that kind expects and runs
 * the matching branch. The branches cover cache fills, forwarding of UI events, list scroll state,
 * opening settings screens, building serializer descriptors, stopping NSD discovery, a proot
 * update script and a guarded swap of the local OpenCode binary. The constructors fix kind and
 * both slots, so a slot of the wrong type fails with a ClassCastException only when invoke() runs.
 * Most branches return Unit; kinds 0, 1, 7, 19, 20, 22 and the default branch return computed
 * values.
 */
package app.platform

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.os.Build
import android.speech.SpeechRecognizer
import app.adb.discovery.DiscoveryState
import app.adb.discovery.GitHubReference
import app.adb.discovery.NsdDiscoveryListener
import app.adb.discovery.ScreenEvent
import app.audio.SpeechEngine
import app.audio.SpeechListener
import app.cache.MemoCache
import app.chat.ChatAction
import app.chat.ChatEvent
import app.chat.QueuedItem
import app.chat.TextEvent
import app.events.RecognizerCallback
import app.events.UsageWindow
import app.nsd.NsdHolder
import app.opencode.Assistant
import app.opencode.actions.AgentList
import app.profile.ProfileEntry
import app.runtime.BridgeInfo
import app.runtime.BridgeStatus
import app.runtime.FilterRule
import app.runtime.LocalRuntime
import app.runtime.ProotProfile
import app.runtime.QuestionStore
import app.runtime.RateTracker
import app.runtime.SelectionEvent
import app.runtime.UpdateCandidate
import app.runtime.UpdateTransaction
import app.runtime.VersionNormalizer
import app.runtime.closeFinally
import app.runtime.layoutInfo
import app.schedule.ScheduleState
import app.server.ServerEndpoint
import app.settings.AppSettingsRepository
import app.settings.Preferences
import app.settings2.LegalDocument
import app.sync.CatalogState
import app.sync.ClickAction
import app.ui.CallbackHolder
import app.ui.DataHost
import app.ui.DimenValues
import app.ui.ToggleState
import app.util.StringUtils
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.core.api.OpenCodeAgent
import com.dalvaro.andcode.runtime.local.LocalRuntimeMetadata
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.nsd.manager
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNames
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.DayOfWeek
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
class MultiAction : () -> Any? {
    /**
     * Selects the branch in invoke(). Values 0 to 28 have their own branches, and any other value
     * falls through to the runtime-update branch.
     */
    val kind: Int
    /**
     * First untyped slot, usually the receiver or the callback. The type it needs depends on kind,
     * as does the type of arg.
     */
    val state: Any?
    val arg: Any?

    constructor(scope: ProducerScope<*>, nsd: NsdHolder, listener: NsdDiscoveryListener) {
        // Only the NSD holder and the listener are kept, for the discovery-stop branch, kind 25.
        kind = 25
        state = nsd
        arg = listener
    }

    /**
     * General form for every other kind. For example, MultiAction(memo, 0, name) is the cache fill
     * used by EncryptedPrefsProvider.
     */
    constructor(state: Any?, kind: Int, arg: Any?) {
        this.kind = kind
        this.state = state
        this.arg = arg
    }

    /**
     * Fixes kind 20, with arg set to the literal string "kotlin.Unit" and the serializer as state.
     */
    constructor(serializer: KSerializer<*>) {
        kind = 20
        arg = "kotlin.Unit"
        state = serializer
    }

    override fun invoke(): Any? {
        when (kind) {
            // Creates the entry through the cache's factory and stores it in entries under the
            // same key, so a later lookup of that key finds it. EncryptedPrefsProvider reaches
            // this branch while holding the cache's monitor, which keeps the get-or-create step
            // consistent there.
            0 -> {
                val memo = state as MemoCache
                val factory = memo.factory as (Any?) -> Any?
                val key = arg as String
                val created = factory.invoke(key)
                (memo.entries as HashMap<String, Any?>).put(key, created)
                return created
            }
            // Reads the current catalog, the selected assistant and the derived preferences, and
            // resolves dimension values from them. A null selection passes a null assistant id.
            1 -> {
                val application = state as AndCodeApplication
                val catalog = application.syncController.sessionState.value as CatalogState
                val assistant = application.agentController.activeRuntime.value as Assistant?
                return DimenValues.resolve(catalog, assistant?.id, (arg as AppSettingsRepository).settings.value as Preferences)
            }
            // Wraps the raw list in an AgentList and publishes it through the holder passed in
            // arg.
            2 -> {
                val list = state as List<*>
                val agentList = AgentList(list)
                (arg as MutableState<Any?>).value = agentList
                return Unit
            }
            // Schedules, through dispatch on Dispatchers.Main, a RecognizerCallback of kind 2 built from the
            // recognizer and listener. Nothing runs inline here.
            3 -> {
                val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
                val mainDispatcher: CoroutineDispatcher = Dispatchers.Main
                val context = EmptyCoroutineContext
                val recognizer = state as SpeechRecognizer
                val listener = arg as SpeechListener
                mainDispatcher.dispatch(context, RecognizerCallback(recognizer, 2, listener))
                return Unit
            }
            // Calls c(null) on the state before releasing the speech engine, so that call always
            // happens before the engine is freed.
            4 -> {
                (state as Job).cancel(null)
                (arg as SpeechEngine).release()
                return Unit
            }
            // Kinds 5, 6, 8, 13, 17, 18, 21, 24, 26 and 27 all follow one pattern: they take a
            // single value from arg, sometimes a field of it, and pass it to the callback held in
            // state.
            5 -> {
                val text = (arg as TextEvent).text
                (state as (Any?) -> Any?).invoke(text)
                return Unit
            }
            6 -> {
                (state as (Any?) -> Any?).invoke(arg as ChatEvent)
                return Unit
            }
            // Works out whether the list is scrolled to its end and whether auto-scroll may run,
            // and returns both with the first-item position.
            7 -> {
                val listState = state as LazyListState
                val info = listState.layoutInfo
                val summary = layoutInfo(info)
                val itemCount = summary.itemCount
                val atBottom: Boolean
                // An empty list, or one with no last visible index, counts as already at the
                // bottom.
                if (itemCount == 0) {
                    atBottom = true
                } else {
                    val lastIndex = summary.lastVisibleIndex
                    if (lastIndex != null) {
                        val lastEnd = summary.lastItemEnd
                        // The list is not at the bottom when the last visible item is not the
                        // final one, or when its end passes viewportEnd minus afterContentPadding
                        // plus a 4-pixel tolerance. For example, with viewportEnd 1000 and padding
                        // 20 the limit is 984: an end of 984 is at the bottom and 985 is not. A
                        // null lastItemEnd also counts as at the bottom.
                        atBottom = !(lastEnd != null && (lastIndex < itemCount - 1 || lastEnd > summary.viewportEnd - summary.afterContentPadding + 4))
                    } else {
                        atBottom = true
                    }
                }
                // Auto-scroll needs the list to be able to scroll forward and the flag held in arg to be
                // false.
                val canAutoScroll = listState.canScrollForward && !(arg as MutableState<Boolean>).value
                val atEnd = atBottom
                val autoScroll = canAutoScroll
                // The first visible item's index and scroll offset.
                return Triple(atEnd, autoScroll, Pair(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset))
            }
            8 -> {
                val text = (arg as QueuedItem).text
                (state as (Any?) -> Any?).invoke(text)
                return Unit
            }
            // Kinds 9 to 12 pass one field of arg, such as an agent name, an action id, an option
            // string or a selected value, to a named callback on the state holder.
            9 -> {
                ((state as CallbackHolder).onAgentSelect as (Any?) -> Any?).invoke((arg as OpenCodeAgent).name)
                return Unit
            }
            10 -> {
                ((state as UsageWindow).onAction as (Any?) -> Any?).invoke((arg as ChatAction).id)
                return Unit
            }
            11 -> {
                ((state as CallbackHolder).onOptionSelect as (Any?) -> Any?).invoke(arg as String)
                return Unit
            }
            12 -> {
                ((state as CallbackHolder).onItemSelect as (Any?) -> Any?).invoke((arg as SelectionEvent).value)
                return Unit
            }
            13 -> {
                val id = (arg as Assistant).id
                (state as (Any?) -> Any?).invoke(id)
                return Unit
            }
            // Each call lowers the counter while it is above 1. Once it is 1 or less, the state
            // callback runs instead. For example, a counter at 3 gives 2, then 1, and the third
            // call fires the callback.
            14 -> {
                val counter = arg as MutableIntState
                if (counter.intValue > 1) {
                    counter.intValue = counter.intValue - 1
                } else {
                    (state as () -> Any?).invoke()
                }
                return Unit
            }
            15 -> {
                (state as ScheduleState).selectedDay.value = arg as DayOfWeek
                return Unit
            }
            // Opens a system settings screen for this app's package, trying the candidate intents
            // in order.
            16 -> {
                val host = arg as DataHost
                val context = state as Context
                val uri = Uri.parse("package:" + context.packageName)
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri)
                val list: List<*> =
                    if (Build.VERSION.SDK_INT < 31) {
                        listOf(intent)
                    } else {
                        val intents = arrayOfNulls<Intent>(2)
                        val uri1 = Uri.parse("package:" + context.packageName)
                        intents[0] = Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", uri1)
                        intents[1] = intent
                        intents.asList()
                    }
                if (!list.isEmpty()) {
                    val iterator = list.iterator()
                    // Try each settings screen until one opens.
                    while (iterator.hasNext()) {
                        val candidate = iterator.next() as Intent
                        val outcome: Result<Unit> =
                            try {
                                host.startIntent(candidate)
                                Result.success(Unit)
                            } catch (e: Throwable) {
                                Result.failure(e)
                            }
                        // A failed outcome means startIntent threw, so the next candidate is
                        // tried. The first success stops the loop, and if every candidate fails
                        // the branch still returns Unit without an error.
                        if (outcome.isFailure) continue
                        break
                    }
                }
                return Unit
            }
            17 -> {
                val toggled = !(arg as ToggleState).enabled
                (state as (Any?) -> Any?).invoke(toggled)
                return Unit
            }
            18 -> {
                (state as (Any?) -> Any?).invoke(arg as LegalDocument)
                return Unit
            }
            // Builds a descriptor named by arg, with one element per enum value in state added
            // in array order. For example, three entries give three elements whose names are the
            // entries' names.
            19 -> {
                val serializer = state as Array<out Enum<*>>
                val values = serializer
                val length = values.size
                val serialName = arg as String
                val descriptor = ArrayList<String>(length)
                val array = values
                val length1 = array.size
                var index = 0
                while (index < length1) {
                    val value = array[index]
                    descriptor.add(value.name)
                    index++
                }
                // The element names become an enum descriptor, each element an object named after its value.
                return buildSerialDescriptor(serialName, SerialKind.ENUM) {
                    for (name in descriptor) element(name, buildSerialDescriptor("$serialName.$name", StructureKind.OBJECT))
                }
            }
            20 -> {
                // Builds the result from the arg string, StructureKind.OBJECT, an empty descriptor array and a
                // ClickAction of kind 11 that wraps the serializer held in state.
                return buildSerialDescriptor(arg as String, StructureKind.OBJECT, *arrayOf<SerialDescriptor>(), builder = ClickAction(11, state as KSerializer<*>))
            }
            21 -> {
                (state as (Any?) -> Any?).invoke(arg as ProfileEntry)
                return Unit
            }
            // Builds a map from names to element indexes for the descriptor in state, using the
            // configuration held in arg.
            22 -> {
                val map = LinkedHashMap<String, Int>()
                val map1: Map<String, Int> = map
                val json = arg as Json
                val caseInsensitive = json.configuration.decodeEnumsCaseInsensitive
                val descriptor = state as SerialDescriptor
                // Names are lowercased only when decodeEnumsCaseInsensitive is set and the descriptor's kind
                // equals SerialKind.ENUM. Otherwise they are registered exactly as written.
                val lowercase = caseInsensitive && descriptor.kind == SerialKind.ENUM
                json.configuration.namingStrategy
                val count = descriptor.elementsCount
                var index = 0
                while (index < count) {
                    val annotations = descriptor.getElementAnnotations(index)
                    val list = ArrayList<Any>()
                    for (annotation in annotations) {
                        if (annotation is JsonNames) {
                            list.add(annotation)
                        }
                    }
                    // The JsonNames annotations found on the element are collected, and singleOrNull
                    // picks one of them. Every alternative name it lists is registered under that
                    // element's index. For example, names ["a","b"] on element 0 give a=0 and b=0.
                    val jsonNames = list.singleOrNull() as JsonNames?
                    if (jsonNames != null) {
                        val names = jsonNames.names
                        if (names != null) {
                            var nameIndex = 0
                            val nameCount = names.size
                            while (true) {
                                if (nameIndex >= nameCount) break
                                val name = names[nameIndex]
                                val key = if (lowercase) name.lowercase(Locale.ROOT) else name
                                putOrThrow(map, descriptor, key, index)
                                nameIndex++
                            }
                        }
                    }
                    // In lowercase mode the element's own name is also registered in lowercase.
                    // Otherwise only the alternative names are added here.
                    val key: String? = if (lowercase) descriptor.getElementName(index).lowercase(Locale.ROOT) else null
                    if (key != null) {
                        putOrThrow(map, descriptor, key, index)
                    }
                    index++
                }
                // When nothing was registered, the shared emptyMap() is returned instead of the
                // empty LinkedHashMap.
                return if (map1.isEmpty()) emptyMap<String, Int>() else map1
            }
            23 -> {
                // LEAVE_SCREEN is posted only while the discovery state is not closing, so no
                // leave event is sent during shutdown.
                if (!(state as DiscoveryState).isClosing) {
                    val event = ScreenEvent.LEAVE_SCREEN
                    (arg as MutableState<ScreenEvent>).value = event
                }
                return Unit
            }
            24 -> {
                (state as (Any?) -> Any?).invoke(arg as GitHubReference)
                return Unit
            }
            25 -> {
                val nsd = state as NsdHolder
                val listener = arg as NsdDiscoveryListener
                // Errors from stopServiceDiscovery, for example for a listener that is not
                // registered, are captured as a failed Result and dropped, so a failed stop does not
                // propagate.
                try {
                    (nsd.manager as NsdManager).stopServiceDiscovery(listener)
                } catch (e: Throwable) {
                    Result.failure<Unit>(e)
                }
                return Unit
            }
            26 -> {
                val value = (arg as BridgeStatus as BridgeInfo).value
                (state as (Any?) -> Any?).invoke(value)
                return Unit
            }
            27 -> {
                val url = "http://localhost:" + (arg as ServerEndpoint).port + "/"
                (state as (Any?) -> Any?).invoke(url)
                return Unit
            }
            // Runs the update script inside the proot profile's rootfs and suite, logging to
            // logs/claude-update.log under the runtime directory.
            28 -> {
                val defaultCommand = FilterRule.defaultCommand
                val profile = state as ProotProfile
                val rootfs = profile.rootfs
                val suite = profile.suite
                val runtimeDirectory = (arg as QuestionStore).runtimeDirectory
                val logFile = File(runtimeDirectory, "logs/claude-update.log")
                val parentFile = logFile.getParentFile()
                if (parentFile != null) {
                    parentFile.mkdirs()
                }
                // Deleting the old log first means the log holds only this run's output, after
                // mkdirs has made sure the directory exists.
                logFile.delete()
                val tracker = RateTracker.INSTANCE
                tracker.setOutputFile(logFile)
                try {
                    val exitCode = FilterRule.runScript(FilterRule.updateCommand, rootfs, suite, runtimeDirectory, logFile, 15L, false)
                    // A nonzero exit from the update script runs the fallback script. Any failure
                    // of the fallback is captured and dropped.
                    if (exitCode != 0) {
                        val fallback = FilterRule.fallbackCommand
                        try {
                            FilterRule.runScript(fallback, rootfs, suite, runtimeDirectory, logFile, 15L, true)
                        } catch (e: Throwable) {
                            Result.failure<Unit>(e)
                        }
                    }
                    // The error message is built from the first script's exit code and the log
                    // file, whatever the fallback did.
                    if (exitCode != 0) {
                        val message = FilterRule.failureMessage("update", exitCode, logFile).toString()
                        throw IllegalStateException(message.toString())
                    }
                } finally {
                    // reset runs even when a script or the failure check throws, so the tracker's
                    // output is always reset when this branch ends.
                    tracker.reset()
                }
                return Unit
            }
            else -> {
                // Replaces the live OpenCode binary and its metadata with a prepared candidate. It
                // keeps one rollback copy and writes a transaction record before any file is
                // swapped.
                val runtime = state as LocalRuntime
                val json = runtime.json
                // recoverPendingUpdate runs before any file is inspected, so the checks below see
                // the state it leaves behind.
                runtime.recoverPendingUpdate()
                val binary = runtime.binaryFile("opencode")
                val candidate = arg as UpdateCandidate
                val candidateBinary = candidate.binary
                val rollbackBinary = runtime.binaryFile("opencode.rollback")
                val rollbackPrevious = runtime.binaryFile("opencode.rollback.previous")
                val swapBinary = runtime.binaryFile("opencode.swap")
                val metadataFile = runtime.runtimeFile("metadata.json")
                val candidateMetadata = candidate.metadata
                val candidateMetadataFile = runtime.runtimeFile("metadata.candidate." + candidateMetadata.version + ".json")
                val rollbackMetadata = runtime.runtimeFile("metadata.rollback.json")
                val rollbackPreviousMetadata = runtime.runtimeFile("metadata.rollback.previous.json")
                val swapMetadata = runtime.runtimeFile("metadata.swap.json")
                val parentFile = candidateBinary.getParentFile()
                val candidateDir = if (parentFile != null) parentFile.getCanonicalFile() else null
                val parentFile1 = binary.getParentFile()
                val canonicalFile = if (parentFile1 != null) parentFile1.getCanonicalFile() else null
                // The candidate must sit in the same canonical directory as the live binary.
                // Canonical paths resolve symlinks and ".." segments, so different spellings of
                // one directory compare equal.
                if (candidateDir != canonicalFile) {
                    val s = "Prepared update candidate is outside the managed binary directory".toString()
                    throw IllegalArgumentException(s.toString())
                }
                // The live binary, the candidate binary and metadata.json must all exist as
                // regular files before anything is changed.
                if (!binary.isFile || !candidateBinary.isFile || !metadataFile.isFile) {
                    val s = "Local runtime update files are incomplete".toString()
                    throw IllegalArgumentException(s.toString())
                }
                val currentMetadata = runtime.readMetadata("metadata.json")
                if (currentMetadata == null) {
                    val s = "Local runtime metadata is invalid".toString()
                    throw IllegalStateException(s.toString())
                }
                // After normalization, the installed version must still equal the candidate's
                // baseVersion, so a candidate prepared against another install is rejected.
                if (VersionNormalizer.normalize(currentMetadata.version) != candidate.baseVersion) {
                    val s = "Local runtime changed after the update candidate was prepared".toString()
                    throw IllegalArgumentException(s.toString())
                }
                // The version reported by running versionReader on the candidate binary must match
                // the version in the candidate's metadata once both are normalized.
                if (VersionNormalizer.normalize(runtime.versionReader.invoke(candidateBinary) as String) != VersionNormalizer.normalize(candidateMetadata.version)) {
                    val s = "Prepared OpenCode candidate no longer matches its metadata".toString()
                    throw IllegalArgumentException(s.toString())
                }
                // Files left from earlier attempts are removed. An existing rollback is kept only
                // when both its binary and its metadata exist; otherwise whichever half remains is
                // deleted.
                LocalRuntime.deleteFiles(swapBinary, swapMetadata, rollbackPrevious, rollbackPreviousMetadata, candidateMetadataFile)
                val hasRollback = rollbackBinary.isFile && rollbackMetadata.isFile
                if (!hasRollback) {
                    LocalRuntime.deleteFiles(rollbackBinary, rollbackMetadata)
                }
                // Records the old and new normalized versions, the candidate file names and
                // whether a previous rollback exists, before any file moves.
                val transaction = UpdateTransaction(
                    VersionNormalizer.normalize(currentMetadata.version),
                    VersionNormalizer.normalize(candidateMetadata.version),
                    candidateBinary.getName(),
                    candidateMetadataFile.getName(),
                    hasRollback,
                )
                // Record the transaction and candidate metadata atomically before swapping files.
                val transactionFile = runtime.runtimeFile("update-transaction.json")
                val parentFile2 = transactionFile.getParentFile()
                if (parentFile2 != null) {
                    parentFile2.mkdirs()
                }
                val parentFile3 = transactionFile.getParentFile()
                val tempName = StringUtils.concat(transactionFile.getName(), ".write")
                val tempFile = File(parentFile3, tempName)
                // Any stale temporary file from an earlier failed write is removed before writing.
                tempFile.delete()
                val charset = Charsets.UTF_8
                run {
                    val stream = FileOutputStream(tempFile)
                    try {
                        val text = json.encodeToString(UpdateTransaction.serializer(), transaction)
                        val bytes = text.toByteArray(charset)
                        stream.write(bytes)
                        // sync pushes the bytes to storage before the rename, so the file that
                        // replaces the record holds the complete content.
                        stream.getFD().sync()
                    } catch (e: Throwable) {
                        closeFinally(stream, e)
                        throw e
                    }
                    closeFinally(stream, null)
                }
                // The move replaces any existing transaction record in a single rename, so the
                // path holds either the old record or the complete new one.
                Files.move(
                    tempFile.toPath(),
                    transactionFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                // The candidate metadata is written the same way, through a synced temporary file
                // and an atomic rename, before the binaries are touched.
                val parentFile4 = candidateMetadataFile.getParentFile()
                if (parentFile4 != null) {
                    parentFile4.mkdirs()
                }
                val parentFile5 = candidateMetadataFile.getParentFile()
                val tempMetadataName = StringUtils.concat(candidateMetadataFile.getName(), ".write")
                val tempMetadata = File(parentFile5, tempMetadataName)
                tempMetadata.delete()
                run {
                    val stream = FileOutputStream(tempMetadata)
                    try {
                        val bytes = json.encodeToString(LocalRuntimeMetadata.serializer(), candidateMetadata).toByteArray(charset)
                        stream.write(bytes)
                        stream.getFD().sync()
                    } catch (e: Throwable) {
                        closeFinally(stream, e)
                        throw e
                    }
                    closeFinally(stream, null)
                }
                Files.move(
                    tempMetadata.toPath(),
                    candidateMetadataFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                // Any existing rollback pair is moved to the ".previous" names before the swaps,
                // so it is not overwritten.
                try {
                    if (hasRollback) {
                        runtime.moveFile(rollbackBinary, rollbackPrevious)
                        runtime.moveFile(rollbackMetadata, rollbackPreviousMetadata)
                    }
                    // Binary and metadata are swapped with the candidate through their own swap
                    // files. Whatever is then left at the candidate paths becomes the new rollback
                    // pair.
                    runtime.swapFiles(binary, candidateBinary, swapBinary)
                    runtime.swapFiles(metadataFile, candidateMetadataFile, swapMetadata)
                    runtime.moveFile(candidateBinary, rollbackBinary)
                    runtime.moveFile(candidateMetadataFile, rollbackMetadata)
                    // This fails only when setExecutable returns false and the file is still not
                    // executable, so an already-executable binary passes.
                    if (!binary.setExecutable(true, false) && !binary.canExecute()) {
                        val s = "Updated OpenCode binary is not executable".toString()
                        throw IllegalArgumentException(s.toString())
                    }
                    // The pre-update metadata is returned to the caller.
                    return currentMetadata
                } catch (e: Throwable) {
                    // On any failure, recoverPendingUpdate runs. exceptionOrNull extracts a recovery
                    // error, if there is one, and attaches it to the original exception as a
                    // suppressed exception, and the original is then rethrown.
                    val recovery: Result<Unit> =
                        try {
                            Result.success(runtime.recoverPendingUpdate())
                        } catch (recoveryFailure: Throwable) {
                            Result.failure(recoveryFailure)
                        }
                    val recoveryError: Throwable? = recovery.exceptionOrNull()
                    if (recoveryError != null) {
                        e.addSuppressed(recoveryError)
                    }
                    throw e
                }
            }
        }
    }
}

/** Registers [name] for element [index]; a name two elements claim is an error of the descriptor. */
private fun putOrThrow(map: MutableMap<String, Int>, descriptor: SerialDescriptor, name: String, index: Int) {
    val existing = map[name]
    if (existing != null) {
        throw SerializationException(
            "The suggested name '$name' for property ${descriptor.getElementName(index)} is already one of the names for property " +
                "${descriptor.getElementName(existing)} in ${descriptor.serialName}",
        )
    }
    map[name] = index
}
